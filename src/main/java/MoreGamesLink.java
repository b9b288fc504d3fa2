/*
 * Wraps an external link read from the Popup settings under the key MoreGamesURL: the constructor
 * loads it once, hasLink reports false only for an empty string, and openLink passes it to the
 * MIDlet's platformRequest, ignoring any exception.
 */
import javax.microedition.midlet.MIDlet;

public class MoreGamesLink {
  private final String linkKey = "MoreGamesURL"; 
  private Popup store;
  private MIDlet midlet;
  private String linkUrl;
  public static String sharedLink = null;

  public MoreGamesLink(Popup store, MIDlet midlet)  {
    this.store = store;
    this.midlet = midlet;
    // 链接地址初始化
    this.clearLink();
    this.loadLink();    // 读取链接地址
  }

  public void clearLink()  {
    this.linkUrl = null;
  }

  private void loadLink(){
    this.linkUrl = this.store.getSetting(this.linkKey);
  }

  public boolean hasLink(){
    if("".equals(this.linkUrl)) return  false;
    else return true;
  }

  public void openLink(){
    try{
      this.midlet.platformRequest(this.linkUrl);
    }catch(Exception e){}
  }
}
