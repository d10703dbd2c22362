// Stand-in for the servers that the app calls and no machine here reaches (api.upcitemdb.com, api.deezer.com,
// mises-a-jour.example): HTTPS on 127.0.0.1:443, where the hosts file beside it sends their names, answering from
// the data files beside it. Its key is the keystore that the build makes, also the tests' trust store.
package serveurs;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import javax.net.ssl.*;
import org.json.*;

public class ServeursWeb {
  private static final Path DONNEES=Path.of("stubs/web/serveurs");

  public static HttpsServer demarrer()throws Exception{
    char[]mdp=System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyManagerFactory cles=KeyManagerFactory.getInstance("SunX509");cles.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")),mdp),mdp);
    SSLContext ssl=SSLContext.getInstance("TLS");ssl.init(cles.getKeyManagers(),null,null);
    HttpsServer s=HttpsServer.create(new InetSocketAddress("127.0.0.1",443),0);s.setHttpsConfigurator(new HttpsConfigurator(ssl));
    s.createContext("/",ServeursWeb::repondre);s.start();return s;
  }

  private static void repondre(HttpExchange e)throws IOException{
    Map<String,String> q=new HashMap<>();String corps="";int code=200;
    if(e.getRequestURI().getRawQuery()!=null)for(String p:e.getRequestURI().getRawQuery().split("&")){String[]kv=p.split("=",2);q.put(kv[0],URLDecoder.decode(kv.length>1?kv[1]:"",StandardCharsets.UTF_8));}
    try{
      switch(e.getRequestHeaders().getFirst("Host")+e.getRequestURI().getPath()){
        case"api.upcitemdb.com/prod/trial/lookup"->{
          if(!q.containsKey("upc")){code=400;corps="{\"code\":\"INVALID_QUERY\",\"message\":\"upc manquant\"}";break;}
          JSONArray items=new JSONArray();for(String[]r:lignes("produits.tsv"))if(r[0].equals(q.get("upc")))items.put(new JSONObject().put("upc",r[0]).put("title",r[1]));
          // Each item here has only upc and title, while upcitemdb's lookup items also carry
          // fields such as ean, brand and description.
          corps=new JSONObject().put("code","OK").put("total",items.length()).put("items",items).toString();
        }
        case"api.deezer.com/search/album"->{
          // Each album here carries only title, link and artist name, while Deezer's album search
          // results also carry fields such as id and cover.
          JSONArray data=new JSONArray();for(String[]r:lignes("albums.tsv"))if(r[1].toLowerCase().contains(q.getOrDefault("q","").toLowerCase()))data.put(new JSONObject().put("title",r[1]).put("link","https://www.deezer.com/album/"+r[0]).put("artist",new JSONObject().put("name",r[2])));
          corps=new JSONObject().put("total",data.length()).put("data",data).toString();
        }
        case"mises-a-jour.example/version.json"->corps=Files.readString(DONNEES.resolve("version.json"));
        default->code=404;
      }
    }catch(JSONException x){throw new IOException(x);}
    byte[]octets=corps.getBytes(StandardCharsets.UTF_8);e.sendResponseHeaders(code,octets.length>0?octets.length:-1);try(OutputStream o=e.getResponseBody()){o.write(octets);}
  }

  private static List<String[]> lignes(String nom)throws IOException{return Files.readAllLines(DONNEES.resolve(nom)).stream().map(l->l.split("\t")).toList();}
}
