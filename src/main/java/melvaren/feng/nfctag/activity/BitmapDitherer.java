package melvaren.feng.nfctag.activity;

import android.graphics.Bitmap;
import android.graphics.Color;

// Floyd-Steinberg error diffusion of each pixel's redness: dark where the picture is red,
// white where it is white, black or grey.
public class BitmapDitherer {
    Bitmap bitmap;

    public BitmapDitherer(Bitmap bitmap){
        this.bitmap=bitmap;
    }

    public Bitmap dither(){
        int width=bitmap.getWidth();
        int height=bitmap.getHeight();
        int[] pixels=new int[width*height];
        bitmap.getPixels(pixels,0,width,0,0,width,height);
        // 255 - redness, where redness is how far red stands above the larger of green and blue
        float[] level=new float[width*height];
        for (int i=0;i<pixels.length;i++) {
            int c=pixels[i];
            level[i]=255-Math.max(0,Color.red(c)-Math.max(Color.green(c),Color.blue(c)));
        }
        for (int y=0;y<height;y++) {
            for (int x=0;x<width;x++) {
                int i=y*width+x;
                float out=level[i]<128?0:255;
                float error=level[i]-out;
                pixels[i]=out==0?Color.BLACK:Color.WHITE;
                if (x+1<width) {level[i+1]+=error*7/16;}
                if (y+1<height) {
                    if (x>0) {level[i+width-1]+=error*3/16;}
                    level[i+width]+=error*5/16;
                    if (x+1<width) {level[i+width+1]+=error*1/16;}
                }
            }
        }
        return Bitmap.createBitmap(pixels,width,height,Bitmap.Config.ARGB_8888);
    }
}
