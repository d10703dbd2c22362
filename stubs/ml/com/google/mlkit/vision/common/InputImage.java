// Stand-in for ML Kit's InputImage (ML Kit reads text in native Android code): holds the bitmap.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
  private final Bitmap image;
  private InputImage(Bitmap image){this.image=image;}
  public static InputImage fromBitmap(Bitmap image,int rotation){return new InputImage(image);}
  public Bitmap getBitmapInternal(){return image;}
}
