package eu.telririo.bgs;

public final class R {
    public static final class drawable {
        public static final int app_icon = 2130771968, icon = 2130771969, lidar_product = 2130771970,
                mode_group = 2130771971, mode_single = 2130771972, page_background = 2130771973,
                solution_robot_car = 2130771974, solution_u6 = 2130771975, splash_screen = 2130771976,
                t50 = 2130771977, t50_product = 2130771978, telririo_logo = 2130771979, tsr20 = 2130771980;
    }

    public static final class style {
        public static final int AppTheme = 2130837504;
    }
}
