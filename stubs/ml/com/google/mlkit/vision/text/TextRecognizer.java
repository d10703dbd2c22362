// Stand-in for ML Kit's TextRecognizer: the bitmap's pixels go to Debian's tesseract as a PPM image, and its TSV
// output (level 2 a block, 4 a line with its box, 5 a word of the line) becomes the Text.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.io.*;
import java.nio.charset.StandardCharsets;

public class TextRecognizer {
  public Task<Text> process(InputImage image){return Tasks.call(Runnable::run,()->lire(image.getBitmapInternal()));}
  public void close(){}
  private static Text lire(Bitmap b)throws Exception{
    int l=b.getWidth(),h=b.getHeight();int[]px=new int[l*h];b.getPixels(px,0,l,0,0,l,h);
    File f=File.createTempFile("image",".ppm");
    try{
      try(OutputStream o=new BufferedOutputStream(new FileOutputStream(f))){o.write(("P6 "+l+" "+h+" 255\n").getBytes(StandardCharsets.US_ASCII));for(int p:px){o.write(p>>16);o.write(p>>8);o.write(p);}}
      Process t=new ProcessBuilder("tesseract",f.getPath(),"stdout","tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start();
      String[]sortie=new String(t.getInputStream().readAllBytes(),StandardCharsets.UTF_8).split("\n");
      if(t.waitFor()!=0)throw new IOException("tesseract a échoué : "+t.exitValue());
      Text texte=new Text();Text.TextBlock bloc=null;Text.Line ligne=null;
      for(int i=1;i<sortie.length;i++){
        String[]c=sortie[i].split("\t",-1);if(c.length<12)continue;
        int x=Integer.parseInt(c[6]),y=Integer.parseInt(c[7]);
        switch(c[0]){
          case"2"->texte.blocs.add(bloc=new Text.TextBlock());
          case"4"->bloc.lignes.add(ligne=new Text.Line(new Rect(x,y,x+Integer.parseInt(c[8]),y+Integer.parseInt(c[9]))));
          case"5"->ligne.texte=(ligne.texte+" "+c[11]).trim();
        }
      }
      return texte;
    }finally{f.delete();}
  }
}
