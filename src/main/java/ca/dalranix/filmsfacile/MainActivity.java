/*
 * Hosts one full-screen WebView that shows a web app served from the APK's assets through
 * WebViewAssetLoader, and links that page to native features. The page calls methods of the Pont
 * object, which is exposed as FilmsFacileAndroid. Slow calls run on their own background thread
 * and answer by posting a call to a global JavaScript callback on the main thread, keyed by the
 * page's numeric id where one is given. Camera prompts and file-chooser callbacks wait in two
 * fields between the WebView request and the matching activity callback, which is found by the
 * CAMERA or FICHIER request code.
 */
package ca.dalranix.filmsfacile;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewClientCompat;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * The host is the asset loader's default domain, so this page comes from the loader below rather
   * than the network.
   */
  private static final String ADRESSE="https://appassets.androidplatform.net/assets/app/index.html";
  private static final String SOURCE_VERSION="https://mises-a-jour.example/version.json";
  /**
   * Request codes that pair requestPermissions with onRequestPermissionsResult and
   * startActivityForResult with onActivityResult.
   */
  private static final int CAMERA=1,FICHIER=2;
  /**
   * Bridge and worker threads post every WebView call and UI action through this handler, because
   * WebView must be used on the main thread.
   */
  private final Handler principal=new Handler(Looper.getMainLooper());
  private WebView web;
  /**
   * A camera request from the page that waits for the system permission dialog; it is set in
   * onPermissionRequest and answered and cleared in onRequestPermissionsResult.
   */
  private PermissionRequest demandeCamera;
  /**
   * The callback of the open file chooser; only one is kept, and it must be answered with a result
   * or null.
   */
  private ValueCallback<Uri[]> retourFichier;

  @Override protected void onCreate(Bundle saved){
    super.onCreate(saved);
    Window fenetre=getWindow();fenetre.setStatusBarColor(Color.WHITE);
    fenetre.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    web=new WebView(this);setContentView(web);
    WebSettings r=web.getSettings();r.setJavaScriptEnabled(true);r.setDomStorageEnabled(true);r.setDatabaseEnabled(true);
    r.setMediaPlaybackRequiresUserGesture(false);r.setAllowFileAccess(false);r.setAllowContentAccess(true);
    // Maps appassets URLs under /assets/ to the APK's assets folder, so ADRESSE resolves to
    // assets/app/index.html.
    final WebViewAssetLoader chargeur=new WebViewAssetLoader.Builder().addPathHandler("/assets/",new WebViewAssetLoader.AssetsPathHandler(this)).build();
    web.setWebViewClient(new WebViewClientCompat(){
      // When the loader returns null for a request, WebView fetches it normally.
      @Override public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest q){return chargeur.shouldInterceptRequest(q.getUrl());}
      @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest q){
        // Links on the asset host stay in the WebView, and any other link goes to an external app
        // through ACTION_VIEW.
        Uri u=q.getUrl();if("appassets.androidplatform.net".equals(u.getHost()))return false;
        startActivity(new Intent(Intent.ACTION_VIEW,u));return true;
      }
    });
    web.setWebChromeClient(new WebChromeClient(){
      @Override public void onPermissionRequest(PermissionRequest demande){
        // If the app already holds CAMERA, the page gets video capture at once. Otherwise the
        // request waits until the user answers the system dialog.
        principal.post(()->{if(checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED)demande.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});else{demandeCamera=demande;requestPermissions(new String[]{Manifest.permission.CAMERA},CAMERA);}});
      }
      @Override public boolean onShowFileChooser(WebView v,ValueCallback<Uri[]> callback,FileChooserParams params){
        // A chooser that is still pending is answered with null before the new callback replaces
        // it.
        if(retourFichier!=null)retourFichier.onReceiveValue(null);retourFichier=callback;
        // If the chooser intent cannot be started, the callback is dropped and false tells WebView
        // that no chooser is shown.
        try{startActivityForResult(params.createIntent(),FICHIER);return true;}catch(Exception e){retourFichier=null;return false;}
      }
    });
    web.addJavascriptInterface(new Pont(),"FilmsFacileAndroid");
    // After the activity is recreated, the saved history is restored instead of reloading the
    // start page.
    if(saved!=null)web.restoreState(saved);else web.loadUrl(ADRESSE);
  }
  @Override protected void onSaveInstanceState(Bundle saved){super.onSaveInstanceState(saved);web.saveState(saved);}
  /**
   * Only the first result is checked, because a single permission was requested. The waiting
   * request is cleared whether it was granted or denied.
   */
  @Override public void onRequestPermissionsResult(int code,String[] droits,int[] resultats){if(code==CAMERA&&demandeCamera!=null){if(resultats.length>0&&resultats[0]==PackageManager.PERMISSION_GRANTED)demandeCamera.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});else demandeCamera.deny();demandeCamera=null;}}
  /**
   * parseResult turns a cancelled result into null, which still completes the page's file input.
   */
  @Override protected void onActivityResult(int code,int resultat,Intent donnees){if(code==FICHIER&&retourFichier!=null){retourFichier.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultat,donnees));retourFichier=null;}}
  @Override public void onBackPressed(){if(web.canGoBack())web.goBack();else super.onBackPressed();}
  @Override protected void onPause(){super.onPause();web.onPause();}
  @Override protected void onResume(){super.onResume();web.onResume();}

  /**
   * Returns "0" when package info can't be read, so any published version compares as newer.
   */
  private String versionActuelle(){try{return getPackageManager().getPackageInfo(getPackageName(),0).versionName;}catch(Exception e){return"0";}}
  /**
   * Reads the whole stream into memory, 16 KiB at a time.
   */
  private static byte[] lireTout(InputStream flux)throws IOException{ByteArrayOutputStream o=new ByteArrayOutputStream();byte[]b=new byte[16384];int n;while((n=flux.read(b))>0)o.write(b,0,n);return o.toByteArray();}
  /**
   * Gives a quoted and escaped JavaScript string literal; null becomes "" so the generated call
   * stays valid.
   */
  private static String js(String valeur){return JSONObject.quote(valeur==null?"":valeur);}
  /**
   * Compares dotted versions number by number. A missing part counts as 0 and each non-digit
   * character becomes 0. For example "1.10" against "1.9" compares 10 with 9 and returns 1, and
   * "2.0" against "2" returns 0.
   */
  static int comparer(String a,String b){String[]va=a.split("\\."),vb=b.split("\\.");for(int i=0;i<Math.max(va.length,vb.length);i++){int n=i<va.length?Integer.parseInt(va[i].replaceAll("\\D","0")):0,m=i<vb.length?Integer.parseInt(vb[i].replaceAll("\\D","0")):0;if(n!=m)return Integer.compare(n,m);}return 0;}

  /**
   * JavaScript calls these methods on a WebView background thread, not on the main thread.
   */
  private class Pont{
    @JavascriptInterface public String version(){return versionActuelle();}
    /**
     * Only https addresses are opened, and they open in an external app.
     */
    @JavascriptInterface public void ouvrir(String adresse){if(adresse!=null&&adresse.startsWith("https://"))principal.post(()->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(adresse))));}
    /**
     * Decodes a base64 image, runs on-device Latin text recognition and sends each line's text,
     * box height and top edge to window.__texteAndroid(id, lines).
     */
    @JavascriptInterface public void lireTexte(int id,String imageBase64){
      new Thread(()->{
        try{
          byte[]octets=Base64.decode(imageBase64,Base64.DEFAULT);
          Bitmap image=BitmapFactory.decodeByteArray(octets,0,octets.length);
          TextRecognizer reconnaisseur=TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
          reconnaisseur.process(InputImage.fromBitmap(image,0)).addOnSuccessListener(res->{
            JSONArray lignes=new JSONArray();
            try{
              for(Text.TextBlock bloc:res.getTextBlocks()){
                for(Text.Line ligne:bloc.getLines()){
                  Rect r=ligne.getBoundingBox();
                  // Lines without a bounding box are skipped, because the height and top edge come
                  // from it.
                  if(r==null)continue;
                  JSONObject t=new JSONObject();
                  t.put("texte",ligne.getText());
                  t.put("hauteur",r.height());
                  t.put("haut",r.top);
                  // Every line gets the same fixed confidence of 90.
                  t.put("confiance",90);
                  lignes.put(t);
                }
              }
            }catch(Exception e){}
            // The JSONArray prints as a JSON array literal, which is valid JavaScript as the
            // second argument. If building stops on an error, the lines gathered so far are still
            // sent.
            final String js="window.__texteAndroid("+id+","+lignes+")";
            principal.post(()->web.evaluateJavascript(js,null));
            // Each call creates its own recognizer and closes it once it has answered.
            reconnaisseur.close();
          }).addOnFailureListener(e->{
            // On failure the page still gets an answer, an empty array, for its pending id.
            principal.post(()->web.evaluateJavascript("window.__texteAndroid("+id+",[])",null));
            reconnaisseur.close();
          });
        }catch(Exception e){
          // Errors before recognition starts, such as bad base64, also answer with an empty list.
          principal.post(()->web.evaluateJavascript("window.__texteAndroid("+id+",[])",null));
        }
      },"lecture-texte").start();
    }
    /**
     * Sends a GET request for the page and answers window.__reponseAndroid(id, status, body). Any
     * failure, including a host that is not allowed, leaves the status at 0 and the body empty.
     */
    @JavascriptInterface public void demander(int id,String adresse){
      new Thread(()->{
        int code=0;String contenu="";HttpURLConnection c=null;
        try{
          URL u=new URL(adresse);String h=u.getHost();
          // Seules les API connues sont joignables
          if(!"https".equals(u.getProtocol())||!(h.equals("api.deezer.com")||h.equals("api.upcitemdb.com")))throw new SecurityException();
          // Uses a 15 s connect timeout and a 20 s read timeout, and the User-Agent carries the
          // app version. getResponseCode is what sends the request.
          c=(HttpURLConnection)u.openConnection();c.setConnectTimeout(15000);c.setReadTimeout(20000);c.setRequestProperty("User-Agent","FilmsFacile-Android/"+versionActuelle()+" (+https://mises-a-jour.example)");c.setRequestProperty("Accept","application/json");code=c.getResponseCode();
          // For status 400 and above the body comes from the error stream, which can be null and
          // then leaves contenu empty.
          try(InputStream flux=code>=HttpURLConnection.HTTP_BAD_REQUEST?c.getErrorStream():c.getInputStream()){if(flux!=null)contenu=new String(lireTout(flux),StandardCharsets.UTF_8);}
          c.disconnect();
        }catch(Exception e){}
        final String js="window.__reponseAndroid("+id+","+code+","+js(contenu)+")";principal.post(()->web.evaluateJavascript(js,null));
      },"demande").start();
    }
    /**
     * Fetches a JSON manifest and reports an update only when paquets.android.version compares
     * higher than the installed version and its adresse starts with https.
     */
    @JavascriptInterface public void verifierMaj(){
      new Thread(()->{
        String version=null,adresse=null;
        try{HttpURLConnection c=(HttpURLConnection)new URL(SOURCE_VERSION).openConnection();c.setConnectTimeout(10000);c.setReadTimeout(10000);c.setRequestProperty("User-Agent","FilmsFacile-Android/"+versionActuelle());if(c.getResponseCode()==HttpURLConnection.HTTP_OK)try(InputStream flux=c.getInputStream()){JSONObject paquet=new JSONObject(new String(lireTout(flux),StandardCharsets.UTF_8)).getJSONObject("paquets").optJSONObject("android");if(paquet!=null&&comparer(paquet.getString("version"),versionActuelle())>0&&paquet.getString("adresse").startsWith("https://")){version=paquet.getString("version");adresse=paquet.getString("adresse");}}c.disconnect();}catch(Exception e){}
        // When no update is offered or any step failed, the page receives a literal null and an
        // empty string.
        final String js="window.__majAndroid("+(version==null?"null":js(version))+","+js(adresse)+")";principal.post(()->web.evaluateJavascript(js,null));
      },"mise-a-jour").start();
    }
    /**
     * Writes the text as UTF-8 to Downloads under the given name, and a toast reports success or
     * failure.
     */
    @JavascriptInterface public void enregistrer(String nom,String contenu){
      principal.post(()->{
        try{
          byte[]octets=contenu.getBytes(StandardCharsets.UTF_8);
          // On Android 10 and later the file goes into the public Downloads collection through
          // MediaStore, using RELATIVE_PATH and the JSON MIME type.
          if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){ContentValues v=new ContentValues();v.put(MediaStore.MediaColumns.DISPLAY_NAME,nom);v.put(MediaStore.MediaColumns.MIME_TYPE,"application/json");v.put(MediaStore.MediaColumns.RELATIVE_PATH,Environment.DIRECTORY_DOWNLOADS);Uri u=getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI,v);try(OutputStream o=getContentResolver().openOutputStream(u)){o.write(octets);}}
          else{File d=getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);try(OutputStream o=new FileOutputStream(new File(d,nom))){o.write(octets);}}
          Toast.makeText(MainActivity.this,"Enregistré dans Téléchargements : "+nom,Toast.LENGTH_LONG).show();
        }catch(Exception e){Toast.makeText(MainActivity.this,"Le fichier n'a pas pu être enregistré.",Toast.LENGTH_LONG).show();}
      });
    }
  }
}
