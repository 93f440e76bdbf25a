/*
 * Uploads Spine atlas pages and other images as GPU textures, either whole with a retained CPU
 * copy or in row chunks over several calls. Textures built by create re-upload themselves on bind
 * at a resolution scaled by the world quality percent. Those re-uploads wait out quality changes
 * and are limited to one per render frame across all textures through the shared uploadFrame.
 * Staged textures must be driven by repeated uploadStep calls until it returns true; they keep
 * their full size and free their pixel copy after the last row.
 */
package valvonix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.GLOnlyTextureData;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;

import java.nio.ByteBuffer;

/** Spine textures whose uploaded resolution follows the current world quality setting. */
final class SpineTextureQuality {
    private SpineTextureQuality(){}
    /**
     * Render frame of the last quality re-upload by any texture; starting at Integer.MIN_VALUE
     * lets the first re-upload go through.
     */
    private static int uploadFrame=Integer.MIN_VALUE;
    static float ratio(int quality){
        // Maps quality, clamped to 1..50, linearly onto 0.75..1.0: 1 gives 0.75, 50 gives 1.0, and
        // 20 gives about 0.847.
        return 0.75f+(Math.max(1,Math.min(50,quality))-1)*0.25f/49f;
    }

    static long rgbaBytes(int width,int height){
        // Multiplies in long so large sizes cannot overflow int; 4096 by 4096 gives 134,217,728.
        return (long)width*height*8L;
    }

    /**
     * Creates a full-detail GPU texture while retaining a copy of the decoded image for
     * lesser-quality substitutes selected during rendering.
     */
    static Texture create(Pixmap pixmap,Pixmap.Format format){
        // The copy is made with blending off so pixels, alpha included, are written unchanged; the
        // caller still owns and frees the argument, while the texture owns the copy.
        Pixmap retained=new Pixmap(pixmap.getWidth(),pixmap.getHeight(),pixmap.getFormat());
        retained.setBlending(Pixmap.Blending.None);
        retained.drawPixmap(pixmap,0,0);
        try{
            return new ZoomTexture(retained,format);
        }catch(RuntimeException ex){
            // The texture never took ownership, so the copy is freed here before rethrowing.
            retained.dispose();
            throw ex;
        }
    }

    /** Four bytes per pixel. */
    static long gpuBytes(int width,int height){
        // Done in long so large sizes cannot overflow int; 4096 by 4096 gives 67,108,864.
        return (long)width*height*4L;
    }

    /** Stages an image upload chunk by chunk, a few rows per step. */
    static Texture staged(Pixmap pixmap){return new ZoomTexture(pixmap,false);}
    /** Skill images use a wider slice per upload step. */
    static Texture stagedSkill(Pixmap pixmap){return new ZoomTexture(pixmap,true);}
    /**
     * Uses the same wide slices as stagedSkill.
     */
    static Texture stagedEquipment(Pixmap pixmap){return new ZoomTexture(pixmap,true);}
    /** Rows to upload in one step: 64 normally, or up to 256 rows within about 2 MB for wide slices. */
    static int stagedRows(int rowBytes,int remainingRows,boolean skill){
        if(!skill) return Math.min(64,remainingRows);
        // Wide slices take as many rows as fit in 2 MiB, clamped to 1..256 and to the rows left: a
        // 4096-pixel RGBA row of 16,384 bytes gives 128 rows, and a 1024-pixel row gives 256.
        return Math.min(remainingRows,Math.min(256,Math.max(1,(2<<20)/rowBytes)));
    }
    static boolean uploadStep(Texture texture){return ((ZoomTexture)texture).uploadStep();}

    private static final class ZoomTexture extends Texture{
        /**
         * Decoded pixels kept for rescaling or staged upload; null once freed, which also makes
         * refresh return early.
         */
        private Pixmap original;
        /**
         * applied starts at 50 because construction uploads full size; pending and changed hold a
         * quality not yet applied and when it was first seen; uploadRow is the next row a staged
         * upload sends.
         */
        private int applied=50,pending=-1,uploadRow;
        private long changed;
        private boolean staging,fixedResolution,skillUpload;
        ZoomTexture(Pixmap pixmap,Pixmap.Format format){
            // The texture data does not dispose the pixmap, so it stays usable as the retained
            // copy.
            super(new PixmapTextureData(pixmap,format,false,false));
            this.original=pixmap;
            setFilter(TextureFilter.Linear,TextureFilter.Linear);
        }
        ZoomTexture(Pixmap pixmap,boolean large){
            // Allocates GPU storage at the image's full size with no pixel data; uploadStep fills
            // it in later.
            super(new GLOnlyTextureData(pixmap.getWidth(),pixmap.getHeight(),0,pixmap.getGLInternalFormat(),pixmap.getGLFormat(),pixmap.getGLType()));
            // fixedResolution keeps refresh from ever rescaling a staged texture.
            this.original=pixmap;staging=true;fixedResolution=true;skillUpload=large;setFilter(TextureFilter.Linear,TextureFilter.Linear);
        }
        boolean uploadStep(){
            if(!staging) return true;
            // The window is read in place from the Pixmap's own buffer, so its position and limit
            // are restored afterwards.
            ByteBuffer pixels=original.getPixels();
            int position=pixels.position(),limit=pixels.limit();
            boolean complete=false;
            try{
                // Rows are treated as tightly packed, each being the buffer capacity divided by
                // the height; the alignment of 1 below matches that packing.
                int rowBytes=pixels.capacity()/original.getHeight();
                int rows=stagedRows(rowBytes,original.getHeight()-uploadRow,skillUpload);
                pixels.position(uploadRow*rowBytes);pixels.limit((uploadRow+rows)*rowBytes);
                super.bind();
                Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT,1);
                // The slice starts at the chosen window, so the GL call sees only rows uploadRow
                // through uploadRow+rows-1.
                Gdx.gl.glTexSubImage2D(GL20.GL_TEXTURE_2D,0,0,uploadRow,original.getWidth(),rows,original.getGLFormat(),original.getGLType(),pixels.slice());
                uploadRow+=rows;staging=uploadRow<original.getHeight();complete=!staging;
                return complete;
            }finally{
                pixels.limit(limit);pixels.position(position);
                // The CPU copy is freed only after the last chunk, and nulling it keeps dispose
                // from freeing it again.
                if(complete){original.dispose();original=null;}
            }
        }
        /**
         * refresh runs after binding so its glTexImage2D replaces this texture's image and not
         * another one.
         */
        @Override public void bind(){super.bind();refresh();}
        @Override public void bind(int unit){super.bind(unit);refresh();}
        private void refresh(){
            if(original==null||staging||fixedResolution) return;
            int quality=Math.max(1,Math.min(50,WorldView.qualityPercent()));
            long now=System.nanoTime();
            if(quality==applied)return;
            // A new quality restarts the 150 ms wait.
            if(quality!=pending){pending=quality;changed=now;}
            // Re-uploads only after the quality has held for 150 ms and no texture has re-uploaded
            // in this render frame; going from 50 to 20, for example, waits and then rescales a
            // 1000 by 800 page to 847 by 678.
            if(applied!=-1&&(now-changed<150_000_000L||uploadFrame==Canvas.renderFrame))return;
            float ratio=ratio(quality);
            int width=Math.max(1,Math.round(original.getWidth()*ratio)),height=Math.max(1,Math.round(original.getHeight()*ratio));
            Pixmap scaled=null;
            try{
                Pixmap upload=original;
                // Below 50 a bilinear, non-blending downscale is made; at 50 the retained original
                // is sent as is.
                if(quality<50){
                    scaled=new Pixmap(width,height,original.getFormat());
                    scaled.setBlending(Pixmap.Blending.None);
                    scaled.setFilter(Pixmap.Filter.BiLinear);
                    scaled.drawPixmap(original,0,0,original.getWidth(),original.getHeight(),0,0,width,height);
                    upload=scaled;
                }
                Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT,1);
                // Replaces the whole image at the new size; texture coordinates are normalised, so
                // regions still map to the same content.
                Gdx.gl.glTexImage2D(GL20.GL_TEXTURE_2D,0,upload.getGLInternalFormat(),width,height,0,upload.getGLFormat(),upload.getGLType(),upload.getPixels());
                applied=quality;uploadFrame=Canvas.renderFrame;
            }finally{if(scaled!=null)scaled.dispose();}
        }
        /**
         * Frees a retained copy that is still held, such as one from an unfinished staged upload.
         */
        @Override public void dispose(){super.dispose();if(original!=null){original.dispose();original=null;}}
    }
    /** Loads every Spine atlas page, keeping a decoded copy of each for quality scaling. */
    static TextureAtlas load(FileHandle file){
        // Pages are parsed without flipping, and their textures are built here instead of by the
        // atlas.
        TextureAtlas.TextureAtlasData data=new TextureAtlas.TextureAtlasData(file,file.parent(),false);
        try{
            for(TextureAtlas.TextureAtlasData.Page page:data.getPages()){
                Pixmap pixmap=PngDecode.decode(page.textureFile);
                // create copies the pixels, so the decoded pixmap is freed right after, whether or
                // not create succeeds.
                try{page.texture=create(pixmap,page.format);}
                finally{pixmap.dispose();}
                page.texture.setWrap(page.uWrap,page.vWrap);
            }
            return finish(new TextureAtlas(data));
        }catch(RuntimeException ex){
            // Frees every page texture already built so a failed load leaves none behind.
            for(TextureAtlas.TextureAtlasData.Page page:data.getPages()) if(page.texture!=null) page.texture.dispose();
            throw ex;
        }
    }
    /** Applies linear filtering to every texture of the atlas. */
    static TextureAtlas finish(TextureAtlas atlas){
        for(Texture texture:atlas.getTextures()) filter(texture);
        return atlas;
    }
    /** Sets linear minification and magnification filtering. */
    static void filter(Texture texture){texture.setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);}
}
