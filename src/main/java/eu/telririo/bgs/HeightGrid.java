/*
 * Holds a national geoid grid read from a little-endian binary blob and converts heights among
 * geodetic (ellipsoidal), Baltic and EVRS2007. A Baltic height first becomes EVRS2007 through the
 * plane correction balticToEvrs, then ellipsoidal by adding the bilinearly interpolated geoid;
 * fromEllipsoidal reverses both steps. Every public entry point validates the system code with
 * system.
 */
package eu.telririo.bgs;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class HeightGrid {
    static final int GEODETIC=0, BALTIC=1, EVRS2007=2;
    private final double west,south,dx,dy; private final int rows,cols; private final double[] heights;

    HeightGrid(byte[] n,byte[] e) throws IOException {
        // The header is 134 bytes, and the grid values follow it.
        if(n.length<134) throw new IOException("Непълна национална височинна мрежа.");
        ByteBuffer b=ByteBuffer.wrap(n).order(ByteOrder.LITTLE_ENDIAN);
        if(b.getShort(0)!=1030||b.getInt(116)!=2||b.getInt(128)!=3)
            throw new IOException("Неподдържана височинна мрежа.");
        west=b.getDouble(56); south=b.getDouble(64); rows=b.getInt(72); cols=b.getInt(76);
        dx=b.getDouble(80); dy=b.getDouble(88);
        // Only a 161×281 grid at 0.025° spacing is accepted, so n must be exactly 134 + 45,241×8 =
        // 362,062 bytes.
        if(rows!=161||cols!=281||dx!=0.025||dy!=0.025||n.length!=134+rows*cols*8)
            throw new IOException("Невалидна структура на височинната мрежа.");
        // The cast makes the call bind to Buffer.position, which exists on every Java version.
        heights=new double[rows*cols]; ((Buffer)b).position(134);
        for(int i=0;i<heights.length;i++){heights[i]=b.getDouble();
            if(!Double.isFinite(heights[i])||heights[i]<0||heights[i]>100)
                throw new IOException("Невалидни данни във височинния модел.");}
    }

    /**
     * Returns 0.228 at the reference point (42.625°, 25.3767°) and tilts linearly away from it; m
     * and n turn angular offsets into metres along the meridian and the parallel.
     */
    static double balticToEvrs(double lat,double lon){ double p=Math.toRadians(lat),l=Math.toRadians(lon),
            p0=Math.toRadians(42.625),l0=Math.toRadians(25.37666666666667),
            e2=0.006694380022900787,s=Math.sin(p0),d=1-e2*s*s,
            m=6335439.327083875/Math.pow(d,1.5),n=6378137/Math.sqrt(d);
        return .228+(p-p0)*m*Math.toRadians(-2.4999999999999998e-06)+(l-l0)*n*Math.cos(p)*Math.toRadians(-8.333333333333333e-07);
    }
    static void system(int s){if(s<0||s>2)throw new IllegalArgumentException("Невалидна височинна система.");}
    double convert(int f,int t,double h,double lat,double lon){system(f);system(t);
        // Baltic and EVRS2007 convert directly with the plane correction, so the geoid is not
        // needed and no grid-range check applies.
        if(f==t)return h; if(f==BALTIC&&t==EVRS2007)return h+balticToEvrs(lat,lon);
        if(f==EVRS2007&&t==BALTIC)return h-balticToEvrs(lat,lon);
        return fromEllipsoidal(t,toEllipsoidal(f,h,lat,lon),lat,lon);}
    double fromEllipsoidal(int s,double h,double lat,double lon){system(s);
        if(s==GEODETIC)return h; h-=geoid(lat,lon); return s==BALTIC?h-balticToEvrs(lat,lon):h;}
    /**
     * Columns start at the centre of the west cell, and rows count down from the centre of the
     * north cell, so a latitude of south+(rows-0.5)*dy gives r=0.
     */
    double geoid(double lat,double lon){double c=(lon-(west+.5*dx))/dx,r=((south+(rows-.5)*dy)-lat)/dy;
        if(!Double.isFinite(c)||!Double.isFinite(r)||c<-1e-9||c>cols-1+1e-9||r<-1e-9||r>rows-1+1e-9)
            throw new IllegalArgumentException("Точката е извън националния височинен модел (B: 41–45°, L: 22–29°).");
        // The 1e-9 tolerance lets edge points pass the check before clamping.
        c=Math.max(0,Math.min(cols-1,c)); r=Math.max(0,Math.min(rows-1,r));
        // Capping i at cols-2 and j at rows-2 keeps the +1 and +cols neighbours inside the array
        // on the last row and column.
        int i=Math.min(cols-2,(int)Math.floor(c)),j=Math.min(rows-2,(int)Math.floor(r)),A=j*cols+i;
        double u=c-i,v=r-j; return (heights[A]*(1-u)+heights[A+1]*u)*(1-v)+(heights[A+cols]*(1-u)+heights[A+cols+1]*u)*v;}
    double toEllipsoidal(int s,double h,double lat,double lon){system(s);if(s==GEODETIC)return h;
        if(s==BALTIC)h+=balticToEvrs(lat,lon); return h+geoid(lat,lon);}
}
