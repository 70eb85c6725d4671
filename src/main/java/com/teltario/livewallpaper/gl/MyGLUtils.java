package com.teltario.livewallpaper.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Texture/Bitmap utilities.
 */
public class MyGLUtils {
    private static final String TAG = "Jimmy";
    
    /** options*/
    static private BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
    
	/** Make a direct NIO FloatBuffer from an array of floats */
    protected static FloatBuffer makeFloatBuffer(float[] arr) {
    	// Four bytes per float. GL pointer calls need a direct buffer in native byte order.
    	ByteBuffer bb = ByteBuffer.allocateDirect(arr.length*4);
    	bb.order(ByteOrder.nativeOrder());
    	FloatBuffer fb = bb.asFloatBuffer();
    	fb.put(arr);
    	fb.position(0);
    	return fb;
    }
    
    
    /**
     * Bitmap transformation
     */
    static public Bitmap resizedBitmap(Bitmap src, int dstWidth, int dstHeight, boolean filter) {
        // Recycles src, so callers must not touch it afterwards.
        Bitmap dst = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, filter);
        src.recycle();
        return dst;
    }
    
    static public Bitmap expandBitmap(Bitmap in, int w, int h) {
    	// The stride is w, so the input must be no larger than w×h. It lands top-left and the
    	// remaining pixels stay 0, which is transparent. The input is recycled.
    	int[] pixels = new int[w * h];
    	in.getPixels(pixels, 0, w, 0, 0, in.getWidth(), in.getHeight());
    	Bitmap bmp = Bitmap.createBitmap(pixels, 0, w, w, h, in.getConfig());
    	in.recycle();
    	return bmp;
    }
    
    /** Load a texture bitmap that index texID from resource  */
    static public int LoadTexture(GL10 pGL, int rid, Context ctx){
    	// If decoding fails, tex[0] stays 0 and 0 is returned, which is not a valid texture name.
    	int[] tex = new int[1];
    	GL11 gl= (GL11)pGL;
        Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), rid, sBitmapOptions);
        
        if(bitmap != null) {
        	// ...and bind it to our array
        	gl.glGenTextures(1, tex, 0);  //texId
        	gl.glBindTexture(GL10.GL_TEXTURE_2D, tex[0]);  //getting ready to paint to texId
        	
        	// Create Linear Filtered Texture
        	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
        	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
        	
        	gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S,GL10.GL_REPEAT);
        	gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T,GL10.GL_REPEAT);
        	
        	GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        	
        	// Vertically flipped crop rectangle
        	int[] rect = { 0, bitmap.getHeight(), bitmap.getWidth(), -bitmap.getHeight() };
        	gl.glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, rect, 0);
        	
        	// Read before recycling. Only the first pending GL error is reported.
        	int glError = gl.glGetError();
        	bitmap.recycle();
        	if( glError == GL10.GL_OUT_OF_MEMORY ){
        		Log.e(TAG, "Texture creation : out of memory");
        	}
        	if( glError != GL10.GL_NO_ERROR ){
        		Log.e(TAG, "Texture creation fail, glError " + glError);
        	}
    	}
    	else {
    		Log.e(TAG, "bitmap is null ");
    	}
    	
    	return tex[0];
    }
    
    /** Load a texture bitmap that index texID from resource, 
     * resize : set true if you need resize the bitmap to power of 2 
     */
    static public int LoadTexture(GL10 pGL, Context ctx, int resource, boolean resize) {
    	int[] tex = new int[1];
    	GL11 gl= (GL11)pGL;
    	
        Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), resource, sBitmapOptions);
        // Taken from the decoded size before any resize. For that reason it is applied only when
        // no resize was requested. A bitmap that failed to decode is left to the null check below.
        int[] rect = bitmap == null ? null : new int[] { 0, bitmap.getHeight(), bitmap.getWidth(), -bitmap.getHeight() };
        
        if(resize && bitmap != null){
        	// Resize the bitmap to the closest power of 2 to match the texture.
        	
        	int texWidth = bitmap.getWidth();
        	int texHeight = bitmap.getHeight();
        	
        	// This will give texWidth == texHeight for square textures.
        	int suggestedWidth = Integer.highestOneBit(texWidth);
        	int suggestedHeight = Integer.highestOneBit(texHeight);
        	// .. round up if needed
        	if (texWidth - suggestedWidth > 2 * suggestedWidth - texWidth )
        		suggestedWidth = 2 * suggestedWidth;
        	if (texHeight - suggestedHeight > 2 * suggestedHeight - texHeight )
        		suggestedHeight = 2 * suggestedHeight;
        	
        	// Resize if needed
        	if (suggestedWidth != texWidth || suggestedHeight != texHeight) {
        		boolean filter = true;
        		bitmap = resizedBitmap(bitmap, suggestedWidth, suggestedHeight, filter);
        	}
        }

        if(bitmap != null) {
        	// ...and bind it to our array
        	gl.glGenTextures(1, tex, 0);
        	gl.glBindTexture(GL10.GL_TEXTURE_2D, tex[0]);
        	
        	// Create Linear Filtered Texture
        	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
        	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
        	
        	gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S,GL10.GL_REPEAT);
        	gl.glTexParameterx(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T,GL10.GL_REPEAT);
        	
        	GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        	
        	if(!resize) {
        		gl.glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, rect, 0);
        	}
        	int glError = gl.glGetError();
        	bitmap.recycle();
        	if( glError == GL10.GL_OUT_OF_MEMORY ){
        		Log.e(TAG, "Texture creation : out of memory");
        	}
        	if( glError != GL10.GL_NO_ERROR ){
        		Log.e(TAG, "Texture creation fail, glError " + glError);
        	}

    	}
    	else {
    		Log.e(TAG, "bitmap is null ");
    	}
    	
    	return tex[0];
    }
    
}
