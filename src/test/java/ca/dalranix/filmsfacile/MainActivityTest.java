/*
 * Robolectric tests drive MainActivity through its WebView. Each test gets a fresh activity from
 * demarrer, which takes the WebView out of the content view along with the WebViewClient and
 * WebChromeClient that its shadow recorded. The tests then call those callbacks, the
 * FilmsFacileAndroid bridge or lifecycle methods directly. They check the intents started,
 * permission grants, toasts and the JavaScript that the activity evaluates back into the page.
 * Bridge results that come back asynchronously are read by polling the last evaluated script with
 * appel.
 */
package ca.dalranix.filmsfacile;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.*;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowToast;
import serveurs.ServeursWeb;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * ADRESSE is the page the activity must load at start, and also the base for history and link
   * checks.
   */
  static final String ADRESSE="https://appassets.androidplatform.net/assets/app/index.html",CAMERA=android.Manifest.permission.CAMERA;
  static final String[]VIDEO={PermissionRequest.RESOURCE_VIDEO_CAPTURE};
  ActivityController<MainActivity> controleur;MainActivity a;WebView web;WebViewClient client;WebChromeClient chrome;

  @Before public void demarrer(){demarrer(null);}
  /**
   * setup() runs create, start, resume and visible, while setup(etat) restores from a saved
   * bundle. The cast needs the WebView to be the first child of android.R.id.content, or it throws
   * ClassCastException. Because the clients come from the shadow, the tests call their callbacks
   * by hand, with no real page.
   */
  void demarrer(Bundle etat){controleur=Robolectric.buildActivity(MainActivity.class);controleur=etat==null?controleur.setup():controleur.setup(etat);a=controleur.get();web=(WebView)((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0);client=shadowOf(web).getWebViewClient();chrome=shadowOf(web).getWebChromeClient();}
  /**
   * Work that the activity posts to the main looper runs only when the looper is idled, so tests
   * call this before checking its effects.
   */
  static void idle(){shadowOf(Looper.getMainLooper()).idle();}
  /**
   * Only getUrl is stubbed; every other method of the mock returns Mockito's default, such as
   * false or null.
   */
  static WebResourceRequest requete(String u){WebResourceRequest q=mock(WebResourceRequest.class);when(q.getUrl()).thenReturn(Uri.parse(u));return q;}
  /** Calls the bridge as the page does, by reflection. */
  Object pont(String methode,Object...args)throws Exception{Object p=shadowOf(web).getJavascriptInterface("FilmsFacileAndroid");for(Method m:p.getClass().getDeclaredMethods())if(m.getName().equals(methode)){m.setAccessible(true);return m.invoke(p,args);}throw new NoSuchMethodException(methode);}
  /** Runs the main looper until the page gets a call that starts with debut, and gives its arguments. */
  JSONArray appel(String debut)throws Exception{
    // This polls at most 600 times, 50 ms apart, which is about 30 s. The arguments are cut
    // between the first '(' and the last character, so window.__texteAndroid(7,[...]) becomes
    // [7,[...]]. Each caller puts its own request id in debut, so a reply left over from an
    // earlier call can't satisfy a later wait.
    for(int i=0;i<600;i++,Thread.sleep(50)){idle();String js=shadowOf(web).getLastEvaluatedJavascript();if(js!=null&&js.startsWith(debut))return new JSONArray("["+js.substring(js.indexOf('(')+1,js.length()-1)+"]");}
    throw new AssertionError(debut);
  }
  /**
   * getNextStartedActivity takes the intent off the queue, so each call checks a new start. If
   * nothing was started, getAction throws NullPointerException.
   */
  void vue(String adresse){Intent i=shadowOf(a).getNextStartedActivity();assertEquals(Intent.ACTION_VIEW,i.getAction());assertEquals(adresse,i.getDataString());}

  @Test public void demarrageChargeLaPageServieDepuisLesAssets()throws Exception{
    assertEquals(ADRESSE,shadowOf(web).getLastLoadedUrl());
    WebResourceResponse r=client.shouldInterceptRequest(web,requete(ADRESSE));
    assertEquals("text/html",r.getMimeType());assertTrue(new String(r.getData().readAllBytes()).contains("FilmsFacileAndroid"));
    // Only the page under /assets/ is served; null lets the WebView load any other path on this
    // host itself.
    assertNull(client.shouldInterceptRequest(web,requete("https://appassets.androidplatform.net/res/x.png")));
  }

  @Test public void liensHorsDuSiteVontAUneAutreApp(){
    // A fragment of the same page stays in the WebView (false), while another host is handed to an
    // ACTION_VIEW intent (true).
    assertFalse(client.shouldOverrideUrlLoading(web,requete(ADRESSE+"#films")));
    assertTrue(client.shouldOverrideUrlLoading(web,requete("https://www.deezer.com/album/1")));vue("https://www.deezer.com/album/1");
  }

  @Test public void cameraDeLaPage(){
    PermissionRequest deja=mock(PermissionRequest.class),accordee=mock(PermissionRequest.class),refusee=mock(PermissionRequest.class);
    // With CAMERA already held, the page's request is granted after idle, with no system prompt.
    shadowOf(a.getApplication()).grantPermissions(CAMERA);chrome.onPermissionRequest(deja);idle();verify(deja).grant(VIDEO);
    // With CAMERA denied, the activity asks the system and holds the page's request until the
    // result comes back.
    shadowOf(a.getApplication()).denyPermissions(CAMERA);chrome.onPermissionRequest(accordee);idle();verifyNoInteractions(accordee);
    assertEquals(CAMERA,shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    // Request code 1 and result 0 (PERMISSION_GRANTED) release the held request as a grant.
    a.onRequestPermissionsResult(1,new String[]{CAMERA},new int[]{0});verify(accordee).grant(VIDEO);
    // Empty results, as the system gives when the prompt is dismissed, lead to deny().
    chrome.onPermissionRequest(refusee);idle();a.onRequestPermissionsResult(1,new String[0],new int[0]);verify(refusee).deny();
  }

  /** Does the WebView provider's part, which Robolectric lacks. */
  @Implements(WebChromeClient.FileChooserParams.class) public static class Fournisseur {
    /**
     * Only RESULT_OK gives a URI, taken from the result's data; any other result gives null, which
     * the page reads as a cancel.
     */
    @Implementation public static Uri[] parseResult(int resultat,Intent donnees){return resultat==Activity.RESULT_OK?new Uri[]{donnees.getData()}:null;}
  }
  @SuppressWarnings("unchecked") @Config(shadows=Fournisseur.class) @Test public void choixDeFichier(){
    WebChromeClient.FileChooserParams params=mock(WebChromeClient.FileChooserParams.class);
    when(params.createIntent()).thenReturn(new Intent(Intent.ACTION_GET_CONTENT));
    ValueCallback<Uri[]> premier=mock(ValueCallback.class),second=mock(ValueCallback.class);Uri image=Uri.parse("content://media/image/3");
    // A second chooser while one is pending answers the first callback with null and keeps only
    // the second.
    assertTrue(chrome.onShowFileChooser(web,premier,params));assertTrue(chrome.onShowFileChooser(web,second,params));verify(premier).onReceiveValue(null);
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,Activity.RESULT_OK,new Intent().setData(image));verify(second).onReceiveValue(new Uri[]{image});
    // checkActivities(true) makes starting an intent that no activity resolves fail, and then
    // onShowFileChooser returns false.
    shadowOf(a.getApplication()).checkActivities(true);assertFalse(chrome.onShowFileChooser(web,premier,params));
  }

  @Test public void retourEtatPauseEtReprise(){
    // The state is saved while the #films entry is current, and before the back presses change the
    // history.
    shadowOf(web).pushEntryToHistory(ADRESSE);shadowOf(web).pushEntryToHistory(ADRESSE+"#films");Bundle etat=new Bundle();controleur.saveInstanceState(etat);
    // The first back goes back in the WebView's history; with none left, the second finishes the
    // activity.
    a.onBackPressed();assertEquals(ADRESSE,web.getUrl());a.onBackPressed();assertTrue(a.isFinishing());
    controleur.pause();assertTrue(shadowOf(web).wasOnPauseCalled());controleur.resume();assertTrue(shadowOf(web).wasOnResumeCalled());
    // Rebuilding from the bundle must bring back both the current entry and the history behind it.
    demarrer(etat);assertEquals(ADRESSE+"#films",web.getUrl());assertTrue(web.canGoBack());
  }

  @Test public void versionEtOuverture()throws Exception{
    assertEquals("1.0",pont("version"));
    // The URL uses http, so ouvrir starts nothing; only https addresses are opened.
    pont("ouvrir","http://www.deezer.com/album/1");idle();assertNull(shadowOf(a).getNextStartedActivity());
    pont("ouvrir","https://www.deezer.com/album/1");idle();vue("https://www.deezer.com/album/1");
  }

  @Test public void lectureDuTexteDUneImage()throws Exception{
    pont("lireTexte",7,Base64.encodeToString(getClass().getResourceAsStream("/deux-lignes.png").readAllBytes(),0));
    JSONArray l=appel("window.__texteAndroid(7,").getJSONArray(1);JSONObject grande=l.getJSONObject(0),petite=l.getJSONObject(1);
    assertEquals(2,l.length());assertEquals("INCEPTION",grande.getString("texte"));assertEquals("Christopher Nolan",petite.getString("texte"));
    // The lines are told apart by their boxes: the title is taller than 30 px and sits above the
    // smaller line.
    assertTrue(petite.getInt("hauteur")<30&&grande.getInt("hauteur")>30);assertTrue(grande.getInt("haut")<petite.getInt("haut"));assertEquals(90,petite.getInt("confiance"));
    // Bytes that are not an image give an empty list rather than an error reply.
    pont("lireTexte",8,Base64.encodeToString("pas une image".getBytes(),0));assertEquals(0,appel("window.__texteAndroid(8,").getJSONArray(1).length());
  }

  @Test public void enregistrementDansTelechargements()throws Exception{
    // Output for the Downloads row with id 1 goes to this buffer, so the test can read what the
    // activity wrote.
    ByteArrayOutputStream fichier=new ByteArrayOutputStream();shadowOf(a.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI,"1"),fichier);
    pont("enregistrer","films.json","[\"Amélie\"]");idle();assertEquals("[\"Amélie\"]",fichier.toString("UTF-8"));
    assertEquals("Enregistré dans Téléchargements : films.json",ShadowToast.getTextOfLatestToast());
    // A second save under the same name must report failure in a toast.
    pont("enregistrer","films.json","[]");idle();assertEquals("Le fichier n'a pas pu être enregistré.",ShadowToast.getTextOfLatestToast());
  }

  @Test public void demandesAuxApiEtMiseAJour()throws Exception{
    HttpsServer s=ServeursWeb.demarrer();
    try{
      // A reply's arguments are [id, HTTP status, body text].
      pont("demander",1,"https://api.upcitemdb.com/prod/trial/lookup?upc=883929300301");JSONArray r=appel("window.__reponseAndroid(1,");
      assertEquals(200,r.getInt(1));assertEquals("Inception",new JSONObject(r.getString(2)).getJSONArray("items").getJSONObject(0).getString("title"));
      pont("demander",2,"https://api.deezer.com/search/album?q=inception");JSONObject album=new JSONObject(appel("window.__reponseAndroid(2,").getString(2)).getJSONArray("data").getJSONObject(0);
      assertEquals("Hans Zimmer",album.getJSONObject("artist").getString("name"));assertEquals("https://www.deezer.com/album/302127",album.getString("link"));
      pont("demander",3,"https://api.upcitemdb.com/prod/trial/lookup");r=appel("window.__reponseAndroid(3,");
      assertEquals(400,r.getInt(1));assertEquals("INVALID_QUERY",new JSONObject(r.getString(2)).getString("code"));
      // An http address gets status 0 and an empty body instead of a request.
      pont("demander",4,"http://api.deezer.com/search/album?q=inception");assertEquals("[4,0,\"\"]",appel("window.__reponseAndroid(4,").toString());
      // ServeursWeb does serve this file, yet demander answers with status 0, so only verifierMaj
      // reaches the update host.
      pont("demander",5,"https://mises-a-jour.example/version.json");assertEquals("[5,0,\"\"]",appel("window.__reponseAndroid(5,").toString());
      pont("verifierMaj");r=appel("window.__majAndroid(");assertEquals("1.1",r.getString(0));assertEquals("https://mises-a-jour.example/filmsfacile-1.1.apk",r.getString(1));
    }finally{s.stop(0);}
  }

  @Test public void comparaisonDesVersions(){
    // Missing trailing parts count as zero, and parts compare as numbers rather than text, so 1.10
    // is above 1.9.
    assertEquals(0,MainActivity.comparer("1.2","1.2.0"));assertTrue(MainActivity.comparer("1.10","1.9")>0);assertEquals(0,MainActivity.comparer("2b","20"));
    // An empty part between two dots can't be parsed and throws NumberFormatException.
    assertThrows(NumberFormatException.class,()->MainActivity.comparer("1..2","1"));
  }
}
