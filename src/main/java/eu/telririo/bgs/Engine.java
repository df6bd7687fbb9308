/*
 * Converts a point between the coordinate systems listed in NAMES, selected by index, and
 * optionally converts its height between height systems. transform checks the inputs, decodes the
 * source coordinates to geographic radians, and moves them between frames through datum or
 * historical. It then encodes the result in the target system and converts the height at the
 * source position. A grid-free engine (heights null) accepts only GEODETIC heights, and the public
 * transform methods are synchronized, so calls on one engine run one at a time.
 */
package eu.telririo.bgs;

import java.io.IOException;

public class Engine {
    public static final String[] NAMES = {
            "БГС2005 — B, L (градуси)", "БГС2005 — Кадастрална (Lambert)",
            "БГС2005 — UTM 34N", "БГС2005 — UTM 35N", "КС 1970 — К3", "КС 1970 — К5",
            "КС 1970 — К7", "КС 1970 — К9", "КС 1950 — 3° / 24°", "КС 1950 — 3° / 27°",
            "КС 1950 — 6° / 21°", "КС 1950 — 6° / 27°", "КС 1950 — B, L (градуси)",
            "КС 1942 — 6° / 21°", "КС 1942 — 6° / 27°", "КС 1942 — B, L (градуси)",
            "КС 1942/83 — 6° / 21°", "КС 1942/83 — 6° / 27°", "КС 1942/83 — B, L (градуси)",
            "КС 1930 — 3° / 24°", "КС 1930 — 3° / 27°",
            "Софийска координатна система" };
    final NativeMath core;
    final HeightGrid heights;
    /**
     * Any IOException comes from HeightGrid rejecting h.
     */
    public Engine(byte[] c,byte[] h,byte[] hh) throws IOException { core=new NativeMath(c); heights=new HeightGrid(h,hh); }
    /**
     * With heights left null, transform rejects any non-GEODETIC height system and returns h
     * unchanged.
     */
    public Engine(byte[] c) { core=new NativeMath(c); heights=null; }

    public synchronized double[] transform(int fs,int ts,double x,double y,double h) {
        return transform(fs,ts,x,y,h,HeightGrid.GEODETIC,HeightGrid.GEODETIC);
    }

    public synchronized double[] transform(int fs,int ts,double x,double y,double h,
            int fromHeight,int toHeight) {
        if(fs<0||fs>=NAMES.length||ts<0||ts>=NAMES.length)
            throw new IllegalArgumentException("Избери система.");
        // Values that are not finite, projected values beyond 20,000,000 in magnitude, and heights
        // outside -500..10000 fail before any projection is run.
        if(!Double.isFinite(x)||!Double.isFinite(y)||!Double.isFinite(h)
                || Math.abs(x)>20_000_000 || Math.abs(y)>20_000_000 || h<-500 || h>10000)
            throw new IllegalArgumentException("Провери координатите и височината.");
        double[] g=decode(fs,x,y);
        // This bounds check applies to every source system, so a wrong zone or a missing Y prefix
        // fails here rather than producing a far-off point.
        if(!Double.isFinite(g[0])||!Double.isFinite(g[1])||
                Math.toDegrees(g[0])<40||Math.toDegrees(g[0])>45||
                Math.toDegrees(g[1])<20||Math.toDegrees(g[1])>30)
            throw new IllegalArgumentException("Точката е извън обхвата за България. "
                    + "Провери зоната и милионния префикс на Y.");
        HeightGrid.system(fromHeight); HeightGrid.system(toHeight);
        if(heights==null&&(fromHeight!=HeightGrid.GEODETIC||toHeight!=HeightGrid.GEODETIC))
            throw new IllegalStateException("Височинните мрежи не са заредени.");
        int f=frame(fs),t=frame(ts);
        // Frame-8 (systems 0–3) coordinates are needed only to look up the height grids, not for
        // the output.
        double[] modern=toModern(g,f,h);
        double ellipsoidal=h;
        // Ellipsoidal height and frame-8 position depend on each other through the datum step, so
        // three fixed passes refine both; there is no convergence test.
        if(heights!=null && fromHeight!=HeightGrid.GEODETIC) {
            for(int i=0;i<3;i++){
                ellipsoidal=heights.toEllipsoidal(fromHeight,h,Math.toDegrees(modern[0]),Math.toDegrees(modern[1]));
                modern=toModern(g,f,ellipsoidal);
            }
        }
        double sourceLat=Math.toDegrees(modern[0]), sourceLon=Math.toDegrees(modern[1]);
        // Frame 8 links to the others only through frame 4. For example, from frame 3 to frame 8
        // the point goes historical(g,3,4) and then datum(2,...).
        if(f!=t){
            if(f==8){g=datum(1,g,ellipsoidal); if(t!=4)g=historical(g,4,t);}
            else if(t==8){if(f!=4)g=historical(g,f,4); g=datum(2,g,ellipsoidal);}
            else g=historical(g,f,t);
        }
        double[] out=encode(ts,g);
        check(out);
        // The height is converted at the source position found by the iteration, not at the output
        // position.
        double outHeight=heights==null?h:heights.convert(fromHeight,toHeight,h,sourceLat,sourceLon);
        return new double[]{out[0],out[1],outHeight};
    }
 
    /**
     * A nonzero third element is an error code from the native call; the first two values must
     * also be finite.
     */
    static void check(double[] r){ if(r.length>2&&r[2]!=0) throw new IllegalArgumentException("Извън обхвата на избраната система (код "+(int)r[2]+")."); if(!Double.isFinite(r[0])||!Double.isFinite(r[1])) throw new IllegalArgumentException("Невалиден резултат."); }
    /**
     * Integer division puts the zone digit in the millions. For example, z=21 with six gives
     * (24/6)=4, so 4,500,000, and z=24 without six gives 8, so 8,500,000.
     */
    static double fe(int z,boolean six){ return (six?(z+3)/6:z/3)*1000000.0+500000.0; }
    /**
     * Systems 0–3 map to frame 8, 13–15 to frame 3, 16–18 to frame 4, and every other system to
     * frame 1.
     */
    static int frame(int s){ if(s<4)return 8; if(s==13||s==14||s==15)return 3; if(s==16||s==17||s==18)return 4; return 1; }
    public static boolean geographic(int s){ return s==0||s==12||s==15||s==18; }
    static double[] gk(double[] f,int z,boolean six){ return Projections.tm(f[0],f[1],z,6378245.0,Projections.KRASS,1.0,fe(z,six)); }
    /**
     * Historical frames first go to frame 4, then datum mode 2 moves them to frame 8.
     */
    private double[] toModern(double[] g,int f,double h){ if(f==8)return g; return datum(2,f!=4?historical(g,f,4):g,h); }
    static double[] ungk(double x,double y,int z,boolean six){ return Projections.untm(x,y,z,6378245.0,Projections.KRASS,1.0,fe(z,six)); }
    /**
     * Only latitude and longitude are kept once check has passed.
     */
    double[] datum(int md,double[] f,double h){ double[] r=core.datum(md,2,6,f[0],f[1],h); check(r); return new double[]{r[0],r[1]}; }
    double[] decode(int s,double x,double y){
        if(geographic(s)){ if(x<40||x>45||y<20||y>30)throw new IllegalArgumentException("Въведи B, L в десетични градуси за България."); return new double[]{Math.toRadians(x),Math.toRadians(y)}; }
        if(s==1) return Projections.unlcc(x,y);
        if(s==2||s==3) return Projections.untm(x,y,s==2?21:27,6378137.0,Projections.GRS,0.9996,500000.0);
        // The zone (s-4)*2+3 is 3, 5, 7 or 9 for systems 4–7, matching К3 to К9.
        if(s>=4&&s<=7) return nativeXY(536240,2,(s-4)*2+3,x,y);
        // Systems 8 and 9 use three-degree zones, so fe gets six=false.
        if(s==8||s==9) return ungk(x,y,s==8?24:27,false);
        if(s==10||s==11||s==13||s==14||s==16||s==17) return ungk(x,y,(s==10||s==13||s==16)?21:27,true);
        // These systems first pass through nativeXY with direction 1, then are unprojected from a
        // three-degree zone; encode runs the same steps in reverse with direction 2.
        if(s==19||s==20){ int z=s==19?24:27; double[] r=nativeXY(530496,1,z,x,y); return ungk(r[0],r[1],z,false); }
        if(s==21){ double[] r=nativeXY(540320,2,24,x,y); return ungk(r[0],r[1],24,false); }
        throw new IllegalArgumentException("Неподдържана система.");
    }
    double[] encode(int s,double[] f){
        if(geographic(s)) return new double[]{Math.toDegrees(f[0]),Math.toDegrees(f[1])};
        if(s==1) return Projections.lcc(f[0],f[1]);
        if(s==2||s==3) return Projections.tm(f[0],f[1],s==2?21:27,6378137.0,Projections.GRS,0.9996,500000.0);
        // Direction 1 here pairs with direction 2 in decode, for the same table and zone.
        if(s>=4&&s<=7) return nativeXY(536240,1,(s-4)*2+3,f[0],f[1]);
        if(s==8||s==9) return gk(f,s==8?24:27,false);
        if(s==10||s==11||s==13||s==14||s==16||s==17) return gk(f,(s==10||s==13||s==16)?21:27,true);
        if(s==19||s==20){ int z=s==19?24:27; double[] p=gk(f,z,false); return nativeXY(530496,2,z,p[0],p[1]); }
        if(s==21){ double[] p=gk(f,24,false); return nativeXY(540320,1,24,p[0],p[1]); }
        throw new IllegalArgumentException("Неподдържана система.");
    }
    double[] historical(double[] f,int b,int t){
        if(b==t)return f;
        // The direction code is picked by the source and target frame pair. For example, 1→3 gives
        // 4, 3→1 gives 3, 4→1 gives 6 and 4→3 gives 2.
        int direction=b==1?(t==3?4:5):b==3?(t==1?3:1):(t==1?6:2);
        // Points west of 24° use zone 21 and the rest use zone 27, so the conversion runs in
        // projected coordinates of one six-degree zone.
        int z=Math.toDegrees(f[1])<24?21:27;
        double[] p=gk(f,z,true);
        double[] r=nativeXY(540400,direction,z,p[0],p[1]);
        return ungk(r[0],r[1],z,true);
    }
    double[] nativeXY(int t,int j,int z,double x,double y){ double[] r=core.calculate(t,j,z,x,y); check(r); return new double[]{r[0],r[1]}; }
}
