// Stand-in for ML Kit's Text: the blocks and lines that TextRecognizer read, boxes in bitmap pixels.
package com.google.mlkit.vision.text;

import android.graphics.Rect;
import java.util.ArrayList;
import java.util.List;

public class Text {
  final List<TextBlock> blocs=new ArrayList<>();
  public List<TextBlock> getTextBlocks(){return blocs;}
  public static class TextBlock {
    final List<Line> lignes=new ArrayList<>();
    public List<Line> getLines(){return lignes;}
  }
  public static class Line {
    String texte="";final Rect boite;
    Line(Rect boite){this.boite=boite;}
    public String getText(){return texte;}
    public Rect getBoundingBox(){return boite;}
  }
}
