/*
 * Applies a versioned set of Spine tuning values read from a stream and publishes them through
 * volatile statics only after every value has been read, so a failed read changes nothing.
 */
package valvonix;

import java.io.IOException;

/** Spine tuning values received over the wire. */
public final class SpineTuning {
    private static final int WIRE_VERSION=1;
    /**
     * Values arrive as ints in thousandths: 1800 reads as 1.8.
     */
    private static final float SCALE=1000f;
    public static volatile float daoSpeed=3f,daoScale=0.2f,daoOffsetX=-4f,daoOffsetY=3f;
    public static volatile float
        skill70Speed=1.8f,skill70OffsetX=0f;
    public static volatile float[]skill70Scale={0.26f,0.26f,0.5f,0.26f,0.26f,0.245f};
    private SpineTuning(){}
    public static void apply(Reader in){
        try{
            // Any other version leaves every value unchanged.
            if(in.dis.readByte()!=WIRE_VERSION)return;
            float nextDaoSpeed=real(in),nextDaoScale=real(in),nextDaoX=real(in),nextDaoY=real(in),
                nextSkill70Speed=real(in),nextSkill70X=real(in);
            // count is a signed byte; a negative one fails at allocation and is caught, and zero
            // keeps the current scales.
            byte count=in.dis.readByte();float[] nextScales=new float[count];
            for(int i=0;i<count;i++)nextScales[i]=real(in);
            daoSpeed=nextDaoSpeed;daoScale=nextDaoScale;daoOffsetX=nextDaoX;daoOffsetY=nextDaoY;
            skill70Speed=nextSkill70Speed;skill70OffsetX=nextSkill70X;
            if(count>0)skill70Scale=nextScales;
        }catch(Exception e){Utils.println("Spine tuning ignored: "+e);}
    }
    /**
     * Reads the array once so a concurrent swap cannot change it between the bounds check and the
     * index; out-of-range levels give 0.26.
     */
    public static float skill70ScaleAt(int level){float[] scales=skill70Scale;return level>=0&&level<scales.length?scales[level]:0.26f;}
    private static float real(Reader in)throws IOException{return in.dis.readInt()/SCALE;}
}
