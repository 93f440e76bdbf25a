/*
 * Parses a framed, validated block of Spine visual bindings, one per mob, title or summon object.
 * read checks the header and size, copies exactly that many bytes, and builds each Binding from
 * the copy, so a bad record cannot read past the block. Any malformed value fails the whole block
 * with an IOException. The result is an unmodifiable map in wire order, keyed by kind and object
 * id.
 */
package valvonix;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Reads bounded Spine visual bindings from a length-prefixed block. */
public final class SpineVisualConfig {
    /**
     * MAX_BYTES caps the block at 1 MiB before the buffer is allocated.
     */
    public static final int MAGIC=0x53565031,MAX_BYTES=1048576;
    private SpineVisualConfig(){}
    public static final class Binding {
        public final String kind,assetId,revision,packageId,path,format,spineVersion,anchor;
        public final int objectId;
        public final long configRevision;
        boolean packageLatest;
        public final float offsetX,offsetY,scale,speed;
        public final Map<String,String>animations;
        /** Compares every field of two bindings. */
        boolean sameContent(Binding o){return o!=null&&kind.equals(o.kind)&&objectId==o.objectId&&assetId.equals(o.assetId)
            &&revision.equals(o.revision)&&packageId.equals(o.packageId)&&packageLatest==o.packageLatest
            &&path.equals(o.path)&&format.equals(o.format)&&spineVersion.equals(o.spineVersion)
            &&configRevision==o.configRevision
            &&Float.floatToIntBits(offsetX)==Float.floatToIntBits(o.offsetX)
            &&Float.floatToIntBits(offsetY)==Float.floatToIntBits(o.offsetY)
            &&Float.floatToIntBits(scale)==Float.floatToIntBits(o.scale)
            &&Float.floatToIntBits(speed)==Float.floatToIntBits(o.speed)
            &&anchor.equals(o.anchor)&&animations.equals(o.animations);}
        /**
         * Field order on the wire is kind byte, object id, asset id, revision, package id, path,
         * format byte, Spine version, config revision, offsets, scale, speed, anchor, and then the
         * animation pairs.
         */
        private Binding(DataInputStream in)throws IOException {
            int t=in.readUnsignedByte();
            if(t>2)throw new IOException("Unknown visual kind");
            // Kinds 0, 1 and 2 are mob, title and summon; anything higher was rejected above.
            kind=t==0?"mob":t==1?"title":"summon";objectId=in.readInt();
            assetId=match(in.readUTF(),"[a-z0-9_]{1,80}");
            revision=match(in.readUTF(),"[a-f0-9]{64}");
            packageId=match(in.readUTF(),"[a-z0-9_-]{1,64}");
            path=match(in.readUTF(),"[A-Za-z0-9_/-]{1,190}\\.(json|skel)");
            int f=in.readUnsignedByte();if(f>1)throw new IOException("Unknown format");format=f==0?"json":"skel";
            // The path's extension must agree with the format byte, so data/hero.skel with format
            // 0 fails; a leading slash or an empty segment is also rejected.
            if(path.startsWith("/")||path.contains("//")||!path.endsWith("."+format))throw new IOException("Unsafe path");
            spineVersion=match(in.readUTF(),"3\\.8\\.[0-9]{1,5}");
            configRevision=in.readLong();
            if(objectId<0||configRevision<1)throw new IOException("Invalid binding identity");
            offsetX=number(in,-10000,10000);offsetY=number(in,-10000,10000);
            // Bounds are inclusive, and scale and speed must stay positive.
            scale=number(in,0.001f,8);speed=number(in,0.01f,16);
            anchor=in.readUTF();
            // Each kind allows exactly one anchor: feet, title or behind_owner.
            if(!(t==0?"feet":t==1?"title":"behind_owner").equals(anchor))throw new IOException("Invalid anchor");
            int count=in.readUnsignedByte();if(count<1||count>16)throw new IOException("Animation count");
            Map<String,String> m=new LinkedHashMap<String,String>();
            // State names map to animation names; a repeated state name fails instead of
            // overwriting.
            for(int i=0;i<count;i++) if(m.put(match(in.readUTF(),"[a-z_]{1,32}"),match(in.readUTF(),"[A-Za-z0-9_ -]{1,80}"))!=null)throw new IOException("Duplicate animation state");
            // Titles need loop and other kinds need idle; summons also need move, attack and
            // death.
            if(!m.containsKey(t==1?"loop":"idle"))throw new IOException("Required animation missing");
            if(t==2&&(!m.containsKey("move")||!m.containsKey("attack")||!m.containsKey("death")))throw new IOException("Required summon animation missing");
            animations=Collections.unmodifiableMap(m);
        }
    }
    public static Map<String,Binding>read(DataInputStream in)throws IOException{
        if(in.readInt()!=MAGIC)throw new IOException("Unknown visual block");
        // The minimum of 3 covers the version byte and the two-byte count of an empty block.
        int size=in.readInt();if(size<3||size>MAX_BYTES)throw new IOException("Visual block size");
        byte[]buf=new byte[size];in.readFully(buf);DataInputStream d=new DataInputStream(new ByteArrayInputStream(buf));
        if(d.readUnsignedByte()!=1)throw new IOException("Unsupported visual version");
        int n=d.readUnsignedShort();if(n>4096)throw new IOException("Binding limit");
        Map<String,Binding> out=new LinkedHashMap<String,Binding>();
        // Keys look like mob:12; a second binding for the same kind and id fails the block.
        for(int i=0;i<n;i++){Binding b=new Binding(d);if(out.put(b.kind+":"+b.objectId,b)!=null)throw new IOException("Duplicate binding");}
        // Every byte of the block must be consumed, so trailing data is an error.
        if(d.available()!=0)throw new IOException("Unexpected visual payload tail");
        return Collections.unmodifiableMap(out);
    }
    /**
     * String.matches needs the whole string to match, so extra characters fail.
     */
    private static String match(String s,String re)throws IOException{if(!s.matches(re))throw new IOException("Invalid visual metadata");return s;}
    /**
     * NaN and infinities are rejected, as are values outside the inclusive bounds.
     */
    private static float number(DataInputStream in,float lo,float hi)throws IOException{float v=in.readFloat();if(Float.isNaN(v)||Float.isInfinite(v)||v<lo||v>hi)throw new IOException("Invalid visual tuning");return v;}
}
