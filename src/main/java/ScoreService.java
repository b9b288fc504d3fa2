/*
 * Talks to a remote score service with HTTP GET requests on background threads. requestCaptcha
 * fetches a captcha image and key for a phone number, submitScore sends a score signed with an MD5
 * over the phone, service id, score, typed captcha and captcha key, and loadTopScores fills a
 * ten-slot leaderboard. Each request clears ready and errorMessage, sets busy and starts a thread
 * that works on the service's own fields, so callers poll isBusy and then isReady or
 * getErrorMessage. Responses are tagged text whose STATUS tag decides success. When STATUS is
 * missing, sendRequest follows a go address or retries once, and getPlayerRow turns the stored
 * results into display pairs.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class ScoreService
{
  private MIDlet midlet;

  private RecordStore recordStore;

  private byte[] buffer;

  private final String serviceIdKey = "serviceId";

  /**
   * Base URL read from the Popup settings at construction; the threads append query parameters
   * directly after it without adding a separator.
   */
  private final String baseUrl = Popup.getSetting("scoreUrl");

  /**
   * Sent as the X-Online-Host header on the first request and its retry.
   */
  private final String hostName = "scores.example";

  private final String errorMessage408 = "错误:408";

  private final String unsupportedEncodingMessage = "不支持的编码格式";

  private final String connectFailedMessage = "连接失败";

  private final String networkCancelledMessage = "网络连接已取消";

  private final String connectFailedMessageAlt = "连接失败";
  private final String connectFailedMessageAlt2 = "连接失败";

  /**
   * Request inputs kept between calls: msisdn comes from requestCaptcha, serviceId from settings,
   * and captcha, score and md5 from submitScore.
   */
  private String md5;

  private String msisdn;

  private String serviceId;

  private String captcha;

  private String score;

  /**
   * Connection of the request in progress; readBody closes it, and every path of the threads ends
   * with it null.
   */
  private HttpConnection connection;

  private String[] players;

  /**
   * Leaderboard names and scores, ten slots per entry of players, indexed by the slot derived from
   * each entry's ORDER.
   */
  private String[][] names;

  private int[][] scores;

  /**
   * True while a request thread runs; ready is set only after a successful STATUS.
   */
  private boolean busy;

  private boolean ready;

  private Image captchaImage;

  private String captchaKey;

  private String captchaUrl;

  /**
   * Raw body of the last response, and below it its STATUS tag; the threads clear both on the
   * normal end of a request.
   */
  private String response;

  private String status;

  /**
   * First error of the current request; most steps set it only while it is still null, so the
   * earliest message wins, though a successful read in readBody clears it.
   */
  public String errorMessage;

  private static class ScoreSubmitThread extends Thread
  {
    private final ScoreService service;

    private ScoreSubmitThread(ScoreService svc)
    {
      this.service = svc;
    }

    public void run()
    {
      String url = null;
      service.status = null;
      // Builds the TYPE=2 submission URL from the service id, phone, score, typed captcha and
      // signature.
      StringBuffer sb = new StringBuffer();
      sb.append(service.baseUrl);
      sb.append("SERVICEID=").append(service.serviceId);
      sb.append("&MSISDN=").append(service.msisdn);
      sb.append("&SCORE=").append(service.score);
      sb.append("&USERCAPTCHA=").append(service.captcha);
      sb.append("&MD5=").append(service.md5);
      sb.append("&TYPE=2");
      url = sb.toString();
      service.sendRequest(url);
      // An error from sendRequest keeps its message and skips all status handling.
      if(service.errorMessage != null){
      }else{
        // 评分成功
        if(service.status != null && (service.status.equals("0") || service.status.equals("1021")) ){
          service.ready = true;
        } 
        // 评分失败
        if(!service.ready || service.status.equals("1021") ){
          String tmp = service.extractTag(service.response, "MESSAGE");
          if(tmp == null) service.errorMessage = service.response;
          else{
            try{
              // 提取错误信息
              service.errorMessage = new String(Codec.decode(tmp.toCharArray()), "UTF-8");
              // 1021 messages are shown without a code, while others get the status appended, so
              // status 7 gives the text followed by (7).
              if(!service.status.equals("1021")){
                // 组合错误编码
                service.errorMessage = service.errorMessage + "(" + service.status + ")";
              }
            }catch(Exception e){
              // 不支持的编码
              service.errorMessage = service.response;
            }
            
          }
        }
      }
      // 清理
      service.connection = null;
      service.response = null;
      service.status = null;
      // busy is cleared last, after the result fields have their final values.
      service.busy = false;
    }
  }

  private static class CaptchaThread extends Thread
  {
    private final ScoreService service;

    private CaptchaThread(ScoreService svc)
    {
      this.service = svc;
    }

    public void run()
    {
      String url = null;
        byte[] imageBytes = null;
        service.status = null;
        // The TYPE=1 request carries only the service id and the phone.
        StringBuffer sb = new StringBuffer();
        sb.append(service.baseUrl);
        sb.append("SERVICEID=").append(service.serviceId);
        sb.append("&MSISDN=").append(service.msisdn);
        sb.append("&TYPE=1");
        url = sb.toString();
        service.sendRequest(url);
        if(service.errorMessage != null){ 
        }
        else if(service.status != null && service.status.equals("0")){
          // On status 0, the KEY and URL tags are stored and the CAPTCHA tag is run through
          // Codec.decode to give image bytes.
          service.captchaKey = service.extractTag(service.response, "KEY");
          service.captchaUrl = service.extractTag(service.response, "URL");
          try{
            imageBytes = Codec.decode(service.extractTag(service.response, "CAPTCHA").toCharArray());
            service.captchaImage = Image.createImage(imageBytes, 0, imageBytes.length);
          }catch (RuntimeException ex){
            // A decode or image failure ends the thread early with its own message; response and
            // status are overwritten by the next request.
            service.errorMessage = "验证码图形解码错误";
            service.busy = false;
            service.connection = null;
            return;
          }
          // ready is set only after the image is built, so getCaptchaImage has a result once
          // isReady is true.
          service.ready = true;
        }
        else{ 
          String tmp = service.extractTag(service.response, "MESSAGE");
          if(tmp == null) {
            service.errorMessage = service.response;
          }else{
            try{
              // 提取错误信息
              service.errorMessage = new String(Codec.decode(tmp.toCharArray()), "UTF-8");
              // Unlike score submission, every failed status gets its code appended here.
              service.errorMessage += "("+service.status + ")";
            }catch(Exception e){
              // 不支持的编码
              service.errorMessage = service.response;
            }
          }
        }
      // 清理
      service.connection = null;
      service.response = null;
      service.status = null;
      service.busy = false;
    }
  }

  private static class TopScoresThread extends Thread
  {
    private final ScoreService service;

    private TopScoresThread(ScoreService svc)
    {
      this.service = svc;
    }

    public void run()
    {
      String url = null;
      int j = 0;
      int k = 0;
      int index = 0;
      service.status = null;
      StringBuffer sb = new StringBuffer();
      sb.append(service.baseUrl);
      sb.append("SERVICEID=").append(service.serviceId);
      // Asks for the top 10 entries; no phone is sent.
      sb.append("&TOP=").append(10);
      sb.append("&TYPE=3");
      url = sb.toString();
      service.sendRequest(url);
      if(service.errorMessage != null){ 
      }else if(service.status != null && service.status.equals("0")){
        k = 0;
        int i = 0;
        // Scans the body for repeated PLAYER entries by moving the search positions j, k and i
        // forward; any missing attribute or closing quote ends the scan. i starts at 0 only so
        // that the loop is entered.
        while (i >= 0)
        {
          if ((j = service.response.indexOf("PLAYER ORDER=\"", k)) < 0) {
            break;
          }
          j += "PLAYER ORDER=\"".length();
          k = service.response.indexOf("\"", j);
          if (k < 0) {
            break;
          }
          try
          {
            // ORDER maps to slot 10 - ORDER, so ORDER 1 goes to slot 9 and ORDER 10 to slot 0; a
            // non-numeric ORDER keeps the slot of the previous entry.
            index = 10 - Integer.parseInt(service.response.substring(j, k));
          }
          catch (NumberFormatException e)
          {
          }
          j = service.response.indexOf("MOBILETELE=\"", k);
          if (j < 0) {
            break;
          }
          j += "MOBILETELE=\"".length();
          i = service.response.indexOf("\"", j);
          if (i < 0) {
            break;
          }
          // Slots outside 0 to 9, such as those from ORDER 0 or ORDER 11, are skipped, but parsing
          // continues.
          if (index >= 0 && index < service.names[0].length) {
            service.names[0][index] = service.response.substring(j, i);
          }
          // SCORE is searched from the end of the MOBILETELE value, so each entry is expected to
          // list ORDER, MOBILETELE and SCORE in that order.
          i = service.response.indexOf("SCORE=\"", i);
          if (i < 0) {
            break;
          }
          i += "SCORE=\"".length();
          k = service.response.indexOf("\"", i);
          if (k < 0) {
            break;
          }
          try
          {
            int value = Integer.parseInt(service.response.substring(i, k));
            if (index >= 0 && index < service.scores[0].length) {
              // Results always go into the first leaderboard, index 0.
              service.scores[0][index] = value;
            }
          }
          catch (NumberFormatException e)
          {
          }
        }
        service.ready = true;
      }else{
        if (service.response == null) return;
        String tmp = service.extractTag(service.response, "MESSAGE");
        if(tmp == null) service.errorMessage = service.response;
        else{
          try{
            // 提取错误信息
            service.errorMessage = new String(Codec.decode(tmp.toCharArray()), "UTF-8");
            service.errorMessage += "("+service.status+")";
          }catch( Exception e){
            service.errorMessage = service.response;
          }
        }
      }
      // 清理
      service.connection = null;
      service.response = null;
      service.status = null;
      service.busy = false;
    }
  }


  public ScoreService(MIDlet midlet)
  {
    this.midlet = midlet;
    // A missing service id leaves the 408 message in errorMessage; each request method clears it
    // before starting.
    loadServiceId();
    this.errorMessage = null;
  }

  public void update()
  {
    onUpdate();
  }

  public void requestCaptcha(String phone)
  {
    this.msisdn = phone;
    // The previous key and URL are dropped; only a successful captcha reply fills them again.
    this.captchaKey = null;
    this.captchaUrl = null;
    this.ready = false;
    this.busy = true;
    this.errorMessage = null;
    new CaptchaThread(this).start();
  }

  public void setPlayers(String[] list)
  {
    initPlayers(list, -1, -1);
  }

  public void initPlayers(String[] players, int index, int length)
  {
    // Only the first call takes effect, and later lists are ignored; each board gets ten empty
    // name slots and ten zero score slots.
    if (this.players != null) return;
    this.players = players;
    this.names = new String[ this.players.length][10];
    this.scores = new int[ this.players.length][10];
  }

  public Image getCaptchaImage()
  {
    return this.captchaImage;
  }

  public void submitScore(int mode, String userCaptcha, int points)
  {
    this.captcha = userCaptcha;
    this.score = (points+"");
    this.errorMessage = null;
    // The old captcha image is dropped once it has been used for a submission.
    this.captchaImage = null;
    this.md5 = null;
    // The signature input is plain concatenation: phone 5, service A, points 42, captcha xy and
    // key k give the MD5 of 5A42xyk, and a null field contributes the text null.
    this.md5 = Codec.md5(this.msisdn + this.serviceId + points + userCaptcha + this.captchaKey);
    this.ready = false;
    this.busy = true;
    new ScoreSubmitThread(this).start();
  }

  public void loadTopScores()
  {
    this.ready = false;
    this.busy = true;
    this.errorMessage = null;
    this.names = ((String[][])null);
    // Fresh arrays replace the old boards so earlier results do not mix with the new ones; players
    // must already be set through setPlayers or initPlayers.
    this.names = new String[ this.players.length][10];
    this.scores = ((int[][])null);
    this.scores = new int[ this.players.length][10];
    new TopScoresThread(this).start();
  }

  public String getPlayer(int index)
  {
    if ((this.players == null) || (index < 0) || (index >= this.players.length)) return null;
    return this.players[index];
  }

  public String[] getPlayerRow(int index)  {
    String[] row = null;
    int i = 1;
    if ((this.players == null) || (index < 0) || (index >= this.players.length)) return null;
    // The row holds ten pairs, with the score at 2j and the name at 2j+1; a score of zero or less
    // leaves its cell null.
    row = new String[20];
    int j = 9;
    while (j >= 0)
    {
      if (this.scores[index][j] > 0)
      {
        row[(j << 1)] = (this.scores[index][j] + "");
      }
      row[((j << 1) + 1)] = this.names[index][j];
      // i stays 1 until some slot has a positive score and a non-empty name; if none does, the
      // whole row is null, so an empty board yields null instead of blanks.
      if ((i != 0) && (this.scores[index][j] > 0) && (this.names[index][j] != null) && (!this.names[index][j].equals(""))) {
        i = 0;
      }
      j -= 1;
    }

    if (i != 0) return null;
    return row;
  }

  public int getPlayerCount()
  {
    if (this.players == null) return 0;
    return this.players.length;
  }

  public boolean hasScoreBelow(int index, int index2)  {
    if ((this.players == null) || (index >= this.players.length)) {
      return false;
    }
    // Compares slot 0, which holds the ORDER 10 entry, with the given value.
    if (this.scores[index][0] < index2) {
      return true;
    }
    return false;
  }

  public boolean isBusy()
  {
    return this.busy;
  }

  public String getErrorMessage()
  {
    return this.errorMessage;
  }

  public boolean isReady()
  {
    return this.ready;
  }

  private void loadServiceId()
  {
      this.serviceId = Popup.getSetting("serviceId");
      if (this.serviceId == null){
        if (this.errorMessage == null)
        this.errorMessage = "错误:408";
      }
  }

  private String readResponse(){
    return this.readBody("UTF-8");
  }

  private String readBody(String enc){
    String str = null;
    int ch = 0;
    int len = 0;
    byte[] buff = null;
    InputStream in = null;
    // 如果没有连接上服务器
    if (this.connection == null){ 
      if (this.errorMessage == null) {
        this.errorMessage = "连接失败";
      }
      return null;
    }
    try{
      // 读出返回的消息体
      in = ((InputConnection)this.connection).openInputStream();
      if(in == null) return null;
      // Reads byte by byte, growing the buffer by one and copying it for each byte; an empty body
      // leaves buff null, which counts as a failed read.
      ch = in.read();
      if(ch != -1){
        len = 1;
        buff = new byte[len];
        buff[0] = (byte)ch;
      }
      while( (ch = in.read()) != -1){
        len = buff.length;
        byte[] btmp = buff;
        buff = new byte[len+1];
        System.arraycopy(btmp, 0, buff, 0, len);
        buff[len] = (byte)ch;
        btmp = null;
      }
      in.close();
      in = null;
    }catch(Exception e){
      if(this.errorMessage == null)this.errorMessage = "连接失败";
      // 读到一半断开的消息体不可用
      buff = null;
      if(in != null){
        try{
          in.close();
        }catch(Exception ex){
        }
        in = null;
      }
    }
    // The connection is closed after reading on every path, whether the read succeeded or failed.
    closeConnection();
    // 如果读不到正确的返回
    if(buff == null){
      if(this.errorMessage == null)this.errorMessage = "连接失败";
      return null;
    }
    // 清除错误信息
    this.errorMessage = null;
    // 编码转换
    if(enc == null) str = new String(buff);
    else{
      try{
        // A failed charset conversion leaves str null, which sendRequest treats as a failed
        // request.
        str = new String(buff, enc);
      }catch(Exception e){
        if(this.errorMessage == null)this.errorMessage = "不支持的编码格式";
      }
    }
    return str;
  }

  private String extractTag(String text, String tag)  {
    int i = 0;
    int j = 0;
    String marker = null;
    if ((text == null) || (tag == null)) return null;
    // Returns the trimmed text between the first <tag> and the first </tag>, so <STATUS> 0
    // </STATUS> gives 0 for tag STATUS; only the exact form <tag> is found.
    marker = new StringBuffer().append("<").append(tag).append(">").toString();
    if ((i = text.indexOf(marker)) < 0)
    {
      marker = null;
      return null;
    }
    i += marker.length();
    marker = null;

    j = 0;
    marker = new StringBuffer().append("</").append(tag).append(">").toString();
    j = text.indexOf(marker);
    marker = null;
    if (j < 0) return null;
    tag = text.substring(i, j).trim();
    marker = tag;
    
    return marker;
  }

  private void onUpdate()  {
  }

  private void closeConnection(){
    try{
      if(this.connection != null) this.connection.close();
    }catch(Exception e){
    }
    this.connection = null;
  }

  private void sendRequest(String path) {
    try
    {
      this.connection = null;
      // Mode 3 is Connector.READ_WRITE, and the third argument enables timeout exceptions; in MIDP
      // the GET is actually sent when readResponse opens the input stream.
      this.connection = ((HttpConnection)Connector.open(path, 3, true));
      this.connection.setRequestProperty("X-Online-Host", this.hostName);
      this.connection.setRequestMethod("GET");
    }catch(Exception ex){
      // 取消网络连接
      if (this.errorMessage == null) 
        this.errorMessage = "网络连接已取消";
      // Early failures clear busy here, and the calling thread still runs its own cleanup
      // afterwards.
      this.busy = false;
      closeConnection();
      return;
    }
    this.response = readResponse();// 读取响应流
    if(this.response == null){     // 其他错误
      if(this.errorMessage == null) this.errorMessage = "连接失败";
      this.busy = false;
      this.connection = null;
      return;
    }

    this.status = extractTag(this.response, "STATUS");
    // 如果不是返回错误而是地址，进行重试
    if(this.status == null){
      this.status = extractTag(this.response, "go");
      if( this.status != null){
        try{
          // 获取 WAP 地址
          this.connection = null;
          // The address from go is opened in the default mode and without the host header.
          this.connection = ((HttpConnection)Connector.open(this.status));
          this.connection.setRequestMethod("GET");
        }catch(Exception ex){
          // 取消网络连接
          if (this.errorMessage == null)
            this.errorMessage = "网络连接已取消";
          this.busy = false;
          closeConnection();
          return;
        }
        try{
          Thread.sleep(100L);
        }catch( Exception e ){
        }
        System.gc();
        this.response = null;
        this.response = readResponse();

        if(this.response == null){
          if(this.errorMessage == null)this.errorMessage = "连接失败";
          this.busy = false;
          this.connection = null;
          return;
        }
        this.status = null;
        this.status = extractTag(this.response, "STATUS");
      }else{
        // 重连网站
        try{
          this.connection = null;
          // The retry repeats the original request exactly once, with no further attempt if STATUS
          // is still missing.
          this.connection = ((HttpConnection)Connector.open(path, 3, true));
          this.connection.setRequestProperty("X-Online-Host", this.hostName);
          this.connection.setRequestMethod("GET");
        }catch(Exception ex){
          // 取消网络连接
          if (this.errorMessage == null) 
            this.errorMessage = "网络连接已取消";
          this.busy = false;
          closeConnection();
          return;
        }
        this.response = null;
        this.response = readResponse();
        if(this.response == null){     // 其他错误
          if(this.errorMessage == null) this.errorMessage = "连接失败";
          this.busy = false;
          this.connection = null;
          return;
        }

        this.status = null;
        this.status = extractTag(this.response, "STATUS");
      }
    }
  }
}
