/*
 * Runs an XMPP client session on its own thread, over a plain or SSL socket or over HTTP binding.
 * open stores the credentials and sets state 1. The run loop, polling each second, then connects,
 * authenticates with DIGEST-MD5 or with PLAIN over SSL, binds a resource, optionally fetches the
 * roster and feeds stanzas to handleStanza until the state leaves 2. The state is shared with
 * callers, helper threads and the timer thread: 0 idle, 1 requested, 2 connected, -2 shut down.
 * dispatchResult turns negative failure codes into callback events, and a ping timer drops
 * sessions that go silent.
 */
import java.io.IOException;
import java.util.Timer;

abstract class XmppEngine extends Thread implements EventTarget
{
  protected String user;
  protected String password;
  protected boolean useSsl;
  protected boolean useHttpBinding;
  protected String host;
  protected String server;
  protected String port;
  /**
   * Written from the run thread, caller threads, helper threads and the timer thread, so it is
   * volatile; the run loop ends once it reads -2.
   */
  protected volatile int state;
  protected XmppConnection socket;
  protected HttpBindConnection httpBinding;
  protected XmppCallback callback;
  protected int idCounter;
  protected String jid;
  protected String bareJid;
  protected Timer timer;
  /**
   * Set to 0 when any data arrives, 1 after a quiet timer tick, and 3 once an iq ping is out
   * unanswered; see onTimer.
   */
  protected int pingState;
  protected boolean skipRoster;
  
  /**
   * Completion flags set by the helper threads in closeConnection and stopSession and polled by
   * the waiting thread.
   */
  private boolean sendDone;
  private boolean threadDone;
  
  protected abstract void handleStanza(XmlElement stanza);
  
  public XmppEngine(XmppCallback callback)
  {
    this.sendDone = false;
    this.threadDone = false;
    
    this.state = 0;
    
    this.callback = callback;
    
    // The thread starts at once and idles, checking the state every second until open sets 1.
    start();
  }
  
  public final int open(String jid, String password, String conn_method, boolean skipRoster)
  {
    try
    {
      this.password = password;
      
      this.useSsl = false;
      this.useHttpBinding = false;
      if (conn_method.equals("SSL socket")) {
        this.useSsl = true;
      } else if (conn_method.equals("HTTP binding")) {
        this.useHttpBinding = true;
      }
      // Only the part before '@' becomes the SASL user name; a JID without '@' is taken whole.
      int i = jid.indexOf("@");
      if (i != -1)
      {
        this.user = jid.substring(0, i);
        this.host = jid.substring(i + 1);
        this.server = this.host;
      }
      else
      {
        this.user = jid;
      }
      // The server is fixed regardless of the domain given in the JID
      this.host = "chat.messaging.example";
      this.server = "chat.messaging.example";
      


      // 5223 for the SSL socket method and 5222 otherwise, including HTTP binding.
      this.port = (this.useSsl ? "5223" : "5222");
      this.skipRoster = skipRoster;
    }
    catch (Throwable e)
    {
      // A null jid or method throws before the state changes, so it lands here and returns -1.
      logError(e, "XmppEngine::open");
      return -1;
    }
    // Setting 1 is what makes the run loop start a session, within about a second.
    this.state = 1;
    
    return 0;
  }
  
  public void run()
  {
    while (getEngineState() != -2) {
      if (getEngineState() == 1)
      {
        int rc = runSession();
        // A state still above 0 means nothing else has torn the session down, so this loop stops
        // it and reports rc. When disconnect or a failure handler already lowered the state,
        // nothing happens here.
        if (getEngineState() > 0)
        {
          stopSession();
          this.state = 0;
          dispatchResult(rc);
        }
      }
      try
      {
        Thread.sleep(1000L);
      }
      catch (Throwable ignored) {}
    }
  }
  
  public final void disconnect()
  {
    // The state becomes -2 before closing, so errors raised during teardown are neither logged nor
    // reported. Only a connected session gets the unavailable or terminate message.
    if (getEngineState() == 2)
    {
      this.state = -2;
      closeConnection();
    }
    else
    {
      this.state = -2;
    }
    // stopSession skips onDisconnected at state -2, so this call notifies the callback once.
    stopSession();
    
    this.callback.onDisconnected();
  }
  
  public static String toBareJid(String jid)
  {
    // Drops any resource and lowercases, so 'Bob@Host/phone' gives 'bob@host'.
    int slash = jid.indexOf("/");
    if (slash != -1) {
      jid = jid.substring(0, slash);
    }
    return jid.toLowerCase();
  }
  
  public final String getJid()
  {
    return this.jid;
  }
  
  public final String getBareJid()
  {
    return this.bareJid;
  }
  
  /**
   * Pre-increment, so the first stanza id is 1.
   */
  protected final int nextId()
  {
    return ++this.idCounter;
  }
  
  public final int getEngineState()
  {
    return this.state;
  }
  
  /**
   * Each counter reads from the transport of the current method and gives 0 before that transport
   * exists.
   */
  public final int getBytesRead()
  {
    if (!this.useHttpBinding) {
      return this.socket != null ? this.socket.getAvailable() : 0;
    }
    return this.httpBinding != null ? this.httpBinding.getReceivedBytes() : 0;
  }
  
  public final int getBytesWritten()
  {
    if (!this.useHttpBinding) {
      return this.socket != null ? this.socket.getSentBytes() : 0;
    }
    return this.httpBinding != null ? this.httpBinding.getSentBytes() : 0;
  }
  
  public final int getPacketsRead()
  {
    if (!this.useHttpBinding) {
      return this.socket != null ? this.socket.getBufferedBytes() : 0;
    }
    return this.httpBinding != null ? this.httpBinding.countAvailable() : 0;
  }
  
  public final int getPacketsWritten()
  {
    if (!this.useHttpBinding) {
      return this.socket != null ? this.socket.getBytesWritten() : 0;
    }
    return this.httpBinding != null ? this.httpBinding.getSentCount() : 0;
  }
  
  public final void resetCounters()
  {
    if (!this.useHttpBinding)
    {
      if (this.socket != null) {
        this.socket.resetCounters();
      }
    }
    else if (this.httpBinding != null) {
      this.httpBinding.resetCounters();
    }
  }
  
  private void stopSession()
  {
    if (this.timer != null)
    {
      try
      {
        this.timer.cancel();
      }
      catch (Throwable ignored) {}
      this.timer = null;
    }
    // Skipped during a deliberate disconnect, which sends its own onDisconnected.
    if (getEngineState() != -2) {
      this.callback.onDisconnected();
    }
    // Closing runs on a helper thread, so a close that never returns cannot hold this thread past
    // the bounded wait below.
    Thread closeThread = null;
    // Reset before the helper starts, so a flag left from an earlier close does not end the wait
    // early.
    this.threadDone = false;
    if (!this.useHttpBinding) {
      closeThread = new Thread()
      {
        public final void run()
        {
          if (XmppEngine.this.socket != null)
          {
            XmppEngine.this.socket.close();
          }
          XmppEngine.setThreadDone(XmppEngine.this, true);
        }
      };
    } else {
      closeThread = new Thread()
      {
        public final void run()
        {
          if (XmppEngine.this.httpBinding != null)
          {
            XmppEngine.this.httpBinding.close();
          }
          XmppEngine.setThreadDone(XmppEngine.this, true);
        }
      };
    }
    closeThread.start();
    // Wait up to about 3 seconds for the close to finish
    for (int i = 0; i < 30; i++)
    {
      if (this.threadDone) {
        break;
      }
      try
      {
        Thread.sleep(100L);
      }
      catch (Throwable ignored) {}
    }
  }
  
  private int runSession()
  {
    int rc = 0;
    try
    {
      // Each step returns its nonzero code at once, and run then reports that code through
      // dispatchResult.
      rc = connectTransport(this.host, this.server, this.port, this.useSsl, this.useHttpBinding);
      if (rc != 0) {
        return rc;
      }
      // onConnected fires before authentication starts, and from here writeStanza also accepts
      // writes.
      this.state = 2;
      this.callback.onConnected();
      
      rc = bindSession(this.user, this.password, this.host, this.useHttpBinding);
      if (rc != 0) {
        return rc;
      }
      this.callback.onAuthenticated();
      if (!this.skipRoster) {
        requestRoster();
      }
      this.callback.onLoggedIn();
      
      this.timer = new Timer();
      // The first tick comes one pingTimeout after login and then repeats at that period;
      // pingState 1 means nothing has been received yet.
      this.timer.schedule(new TimerCallbackTask(this, 1), Settings.pingTimeout, Settings.pingTimeout);
      this.pingState = 1;
      while (getEngineState() == 2) {
        if (!this.useHttpBinding)
        {
          // Socket mode blocks on each read. Any element received counts as activity and clears
          // pingState.
          XmlElement stanza = this.socket.readElement();
          this.pingState = 0;
          handleStanza(stanza);
        }
        else
        {
          XmlElement batch = null;
          IOException ex = null;
          // HTTP mode polls with an empty request and handles every child of the returned body.
          // After an IOException it waits 3 seconds and retries, so attempts 0 to 3 make four
          // tries in all, after which the error is thrown. Retrying also stops early when the
          // state leaves 2: a state of 0 or below ends quietly, and any other value rethrows.
          for (int attemptCount = 0;; attemptCount++)
          {
            if (ex != null) {
              try
              {
                Thread.sleep(3000L);
              }
              catch (Throwable ignored) {}
            }
            try
            {
              this.httpBinding.send("", 0);
              
              batch = this.httpBinding.readResponse(0);
              this.pingState = 0;
              XmlElement stanza;
              while ((stanza = batch.nextChild()) != null) {
                handleStanza(stanza);
              }
              ex = null;
            }
            catch (IOException ioe)
            {
              ex = ioe;
            }
            if ((ex == null) || (attemptCount >= 3) || (getEngineState() != 2))
            {
              if ((ex == null) || (getEngineState() <= 0)) {
                break;
              }
              throw ex;
            }
          }
        }
      }
    }
    catch (SecurityException se)
    {
      // Errors only set a code while the state is positive. After a disconnect, or a failure
      // handled elsewhere, the session returns 0 and nothing more is reported.
      if (getEngineState() > 0)
      {
        logError(se, "XmppEngine::mainLoop::1");
        rc = -3;
      }
    }
    catch (IOException ex)
    {
      if (getEngineState() > 0)
      {
        logError(ex, "XmppEngine::mainLoop::2");
        rc = -4;
      }
    }
    catch (Throwable tr)
    {
      if (getEngineState() > 0)
      {
        logError(tr, "XmppEngine::mainLoop::3");
        rc = -1;
      }
    }
    return rc;
  }
  
  protected final void requestRoster()
    throws IOException
  {
    // Sent and answered before the main loop starts: the socket path handles one reply element,
    // and the HTTP path handles every child of one response.
    writeRaw("<iq xmlns='jabber:client' id='" + nextId() + "' type='get'>" + "<query xmlns='jabber:iq:roster'/>" + "</iq>");
    XmlElement stanza;
    if (!this.useHttpBinding)
    {
      stanza = this.socket.readElement();
      handleStanza(stanza);
    }
    else
    {
      XmlElement batch = this.httpBinding.readResponse(0);
      while ((stanza = batch.nextChild()) != null) {
        handleStanza(stanza);
      }
    }
  }
  
  protected final void dispatchResult(int rc)
  {
    // -2 is an authentication failure and -3 a security refusal. Every other code, including -4,
    // -6 and the ping timeout -7, reports a connection failure.
    switch (rc)
    {
    case -2: 
      this.callback.onAuthFailed();
      break;
    case -3: 
      this.callback.onSecurityError();
      break;
    default: 
      this.callback.onConnectionFailed();
    }
  }
  
  private XmlElement readElement()
    throws IOException
  {
    XmlElement e;
    if (!this.useHttpBinding)
    {
      e = this.socket.readElement();
    }
    else
    {
      XmlElement batch;
      // Returns the first child of the HTTP response body, or the body itself when it has no
      // children.
      if ((e = (batch = this.httpBinding.readResponse(0)).nextChild()) == null) {
        e = batch;
      }
    }
    return e;
  }
  
  protected final void closeConnection()
  {
    // Stops pings first, then sends the unavailable presence or HTTP terminate on a helper thread,
    // waiting at most about 3 seconds as stopSession does.
    if (this.timer != null)
    {
      try
      {
        this.timer.cancel();
      }
      catch (Throwable ignored) {}
      this.timer = null;
    }
    this.sendDone = false;
    Thread sendThread = null;
    if (!this.useHttpBinding) {
      sendThread = new Thread()
      {
        public final void run()
        {
          XmppEngine.this.socket.sendUnavailable();
          XmppEngine.setSendDone(XmppEngine.this, true);
        }
      };
    } else {
      sendThread = new Thread()
      {
        public final void run()
        {
          XmppEngine.this.httpBinding.terminate(1);
          XmppEngine.setSendDone(XmppEngine.this, true);
        }
      };
    }
    sendThread.start();
    for (int i = 0; i < 30; i++)
    {
      if (this.sendDone) {
        break;
      }
      try
      {
        Thread.sleep(100L);
      }
      catch (Throwable ignored) {}
    }
  }
  
  protected final boolean writeStanza(final String stanza)
  {
    // Nothing is sent unless connected, and false then tells the caller the stanza was dropped.
    if (getEngineState() == 2)
    {
      Thread writeThread = null;
      if (!this.useHttpBinding)
      {
        // Socket writes run on the calling thread. A failure ends the session here and reports its
        // code, and the return value says whether the write succeeded.
        int rc = 0;
        try
        {
          this.socket.write(stanza);
        }
        catch (SecurityException e)
        {
          logError(e, "Xmpp::writeSafe::4");
          rc = -3;
        }
        catch (IOException e)
        {
          logError(e, "Xmpp::writeSafe::5");
          rc = -4;
        }
        catch (Throwable tr)
        {
          logError(tr, "Xmpp::writeSafe::6");
          rc = -1;
        }
        if (rc != 0)
        {
          this.state = 0;
          stopSession();
          dispatchResult(rc);
        }
        return rc == 0;
      }
      // HTTP writes run on their own thread, so true only means the send was started. Each send is
      // paired with reading its response and handling the returned stanzas, with the same four-try
      // retry as the main loop.
      writeThread = new Thread()
      {
        public final void run()
        {
          int rc = 0;
          try
          {
            IOException ex = null;
            for (int attemptCount = 0;; attemptCount++)
            {
              if (ex != null) {
                try
                {
                  Thread.sleep(3000L);
                }
                catch (Throwable ignored) {}
              }
              try
              {
                // Locking the binding keeps concurrent writers from interleaving one send with
                // another writer's response.
                synchronized (XmppEngine.this.httpBinding)
                {
                  XmppEngine.this.httpBinding.send(stanza, 1);
                  XmlElement batch = XmppEngine.this.httpBinding.readResponse(1);
                  XmppEngine.this.pingState = 0;
                  XmlElement reply;
                  while ((reply = batch.nextChild()) != null) {
                    XmppEngine.this.handleStanza(reply);
                  }
                  ex = null;
                }
              }
              catch (IOException ioe)
              {
                ex = ioe;
              }
              if ((ex == null) || (attemptCount >= 3) || (XmppEngine.this.getEngineState() != 2))
              {
                if ((ex == null) || (XmppEngine.this.getEngineState() <= 0)) {
                  break;
                }
                throw ex;
              }
            }
          }
          catch (SecurityException e)
          {
            XmppEngine.this.logError(e, "XmppEngine::writeSafe::1");
            rc = -3;
          }
          catch (IOException e)
          {
            XmppEngine.this.logError(e, "XmppEngine::writeSafe::2");
            rc = -4;
          }
          catch (Throwable tr)
          {
            XmppEngine.this.logError(tr, "XmppEngine::writeSafe::3");
            rc = -1;
          }
          // Tears down only while the state is positive; 0 or below means a disconnect or another
          // failure got there first.
          if ((rc != 0) && (XmppEngine.this.getEngineState() > 0))
          {
            XmppEngine.this.state = 0;
            XmppEngine.stopSessionOf(XmppEngine.this);
            
            XmppEngine.this.dispatchResult(rc);
          }
        }
      };
      writeThread.start();
      return true;
    }
    return false;
  }
  
  private void writeRaw(String stanza)
    throws IOException
  {
    if (!this.useHttpBinding) {
      this.socket.write(stanza);
    } else {
      this.httpBinding.send(stanza, 0);
    }
  }
  
  protected final int connectTransport(String host, String server, String port, boolean useSsl, boolean useHttpBinding)
  {
    try
    {
      int rc = 0;
      // A new transport object replaces any earlier one on each connect.
      if (!useHttpBinding)
      {
        this.socket = new XmppConnection();
        rc = this.socket.open(host, server, port, useSsl);
      }
      else
      {
        this.httpBinding = new HttpBindConnection();
        rc = this.httpBinding.open(host, server, port);
      }
      // A nonzero open result is logged and returned unchanged. A SecurityException gives -3 and
      // any other throwable gives -1.
      if (rc != 0) {
        logError(new Exception("Cannot open connection, rc=" + rc), "XmppEngine::connect");
      } else {
        return 0;
      }
      return rc;
    }
    catch (SecurityException se)
    {
      logError(se, "XmppEngine::connectPart1::1");
      return -3;
    }
    catch (Throwable tr)
    {
      logError(tr, "XmppEngine::connectPart1::3");
    }
    return -1;
  }
  
  protected final int bindSession(String user, String password, String host, boolean useHttpBinding)
  {
    try
    {
      XmlElement e1 = null;
      XmlElement e2 = null;
      
      String platform = "full";
      
      // The resource name joins the app name, 'full' and the version with underscores.
      String resource = Talk.appName + "_" + platform + "_" + Talk.getVersion();
      
      int rc = authenticate(user, password, host);
      if (rc == -6) {
        return rc;
      }
      if (rc != 0) {
        return rc;
      }
      // After SASL the socket path opens a new stream and expects the stream header, then the
      // features element. The HTTP path goes straight to resource binding.
      if (!useHttpBinding)
      {
        writeRaw("<stream:stream to='" + host + "' version='1.0'" + " xmlns='jabber:client'" + " xmlns:stream='http://etherx.jabber.org/streams'>");
        
        e1 = readElement();
        if (!e1.getName().equals("stream:stream")) {
          return -1;
        }
        e2 = readElement();
        if (!e2.getName().equals("stream:features")) {
          return -1;
        }
      }
      writeRaw("<iq type='set' id='" + nextId() + "'>" + "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'>" + "<resource>" + resource + "</resource></bind></iq>");
      
      e2 = readElement();
      if ((!e2.getName().equals("iq")) || (!e2.getAttribute("type").equals("result"))) {
        return -1;
      }
      // The bound JID comes from bind/jid in the result. A missing child throws and becomes -1
      // through the Throwable handler.
      this.jid = e2.getChild("bind").getChild("jid").getText();
      if (this.jid.length() == 0) {
        return -1;
      }
      this.bareJid = toBareJid(this.jid);
      
      writeRaw("<iq to='" + host + "' type='set' id='" + nextId() + "'>" + "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>");
      // Session establishment must also return an iq of type result, otherwise -1.
      if ((!(e2 = readElement()).getName().equals("iq")) || (!e2.getAttribute("type").equals("result"))) {
        return -1;
      }
    }
    catch (SecurityException se1)
    {
      logError(se1, "XmppEngine::connectPart2::1");
      return -3;
    }
    catch (IOException ioe)
    {
      logError(ioe, "XmppEngine::connectPart2::2");
      return -4;
    }
    catch (Throwable tr)
    {
      logError(tr, "XmppEngine::connectPart3::3");
      return -1;
    }
    return 0;
  }
  
  protected final boolean supportsMechanism(String mechanism)
  {
    if (!this.useHttpBinding) {
      return this.socket.hasMechanism(mechanism);
    }
    return this.httpBinding.hasMechanism(mechanism);
  }
  
  protected final int authenticate(String user, String password, String host)
  {
    try
    {
      XmlElement e1 = null;
      XmlElement e2 = null;
      // DIGEST-MD5 is preferred. PLAIN, which carries the password only base64-encoded, is used
      // only on the SSL socket. With neither, -6 is returned.
      if (supportsMechanism("DIGEST-MD5"))
      {
        writeRaw("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='DIGEST-MD5'/>");
        
        e2 = readElement();
        if (!e2.getName().equals("challenge")) {
          return -2;
        }
        String challenge = Base64Codec.decode(e2.getText());
        
        String realm = Utils.substringBetween(challenge, "realm=\"", "\"");
        // The realm falls back to the host when the challenge gives none.
        realm = realm.length() > 0 ? realm : host;
        
        String nonce = Utils.substringBetween(challenge, "nonce=\"", "\"");
        // The response claims qop=auth, so the digests use it whatever list the challenge offers
        String qop = "auth";
        String nc = "00000001";
        // A fresh 16-character client nonce is drawn for each attempt, and the nonce count is
        // fixed at 00000001.
        String cnonce = Utils.randomAlphanumeric(16);
        String digest_uri = "xmpp/" + host;
        // The user name is lowercased both for the digest and in the username field, so the two
        // agree.
        String response = DigestAuth.computeResponse(user.toLowerCase(), realm, password, nonce, cnonce, qop, digest_uri, nc);
        



        String plain = "username=\"" + user.toLowerCase() + "\"," + "realm=\"" + realm + "\"," + "nonce=\"" + nonce + "\"," + "cnonce=\"" + cnonce + "\"," + "nc=" + nc + "," + "qop=auth," + "digest-uri=\"" + digest_uri + "\"," + "response=" + response + "," + "charset=utf-8";
        
        writeRaw("<response xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>" + Base64Codec.encode(plain) + "</response>");
        

        e2 = readElement();
        if (!e2.getName().equals("challenge")) {
          return -2;
        }
        challenge = Base64Codec.decode(e2.getText());
        // The second challenge must carry an rspauth equal to the value computed locally from the
        // same inputs, and any mismatch is treated as an authentication failure.
        String rspAuth = Utils.substringAfter(challenge, "rspauth=");
        String expectedRspAuth = computeRspAuth(user.toLowerCase(), realm, password, nonce, cnonce, qop, digest_uri, nc);
        if (!expectedRspAuth.equals(rspAuth.trim())) {
          return -2;
        }
        

        // An empty response acknowledges the server's rspauth, and any reply other than failure
        // then counts as success.
        writeRaw("<response xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
        

        e2 = readElement();
        if (e2.getName().equals("failure")) {
          return -2;
        }
      }
      else if (supportsMechanism("PLAIN") && this.useSsl)
      {
        // The PLAIN message is an empty authorization id, NUL, user, NUL, password: 'bob' and 'pw'
        // give \0bob\0pw, seven characters, before base64.
        String plain = '\000' + user + '\000' + password;
        
        writeRaw("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + Base64Codec.encode(plain) + "</auth>");
        

        e2 = readElement();
        if (e2.getName().equals("failure")) {
          return -2;
        }
      }
      else
      {
        return -6;
      }
    }
    catch (SecurityException se)
    {
      logError(se, "XmppEngine::authSasl::1");
      return -3;
    }
    catch (IOException ioe)
    {
      logError(ioe, "XmppEngine::authSasl::2");
      return -4;
    }
    catch (Throwable tr)
    {
      logError(tr, "XmppEngine::authSasl::3");
      return -1;
    }
    return 0;
  }
  
  private static long[] md5Digest(char[] data)
    throws Exception
  {
    Md5Hash md = new Md5Hash();
    md.init();
    md.update(data, data.length);
    md.finish();
    return md.getDigest();
  }
  
  private static String digestToHex(long[] h)
  {
    StringBuffer res = new StringBuffer();
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 32; j += 8)
      {
        long b = h[i] >>> j & 0xFF;
        if (b < 16L) {
          res.append("0");
        }
        res.append(Long.toString(b, 16));
      }
    }
    return res.toString();
  }
  
  /**
   * Same derivation as the response value, except that A2 has no 'AUTHENTICATE' prefix, as
   * DIGEST-MD5 specifies for rspauth. The packing loop reads byte i from word i/4 at bit (i%4)*8,
   * so byte 5 is bits 8 to 15 of word 1. Hashing errors propagate, and authenticate turns them
   * into -1.
   */
  private static String computeRspAuth(String user, String realm, String password, String nonce, String cnonce, String qop, String digestUri, String nc)
    throws Exception
  {
    long[] h = md5Digest((user + ":" + realm + ":" + password).toCharArray());
    char[] suffix = (":" + nonce + ":" + cnonce).toCharArray();
    char[] a1 = new char[16 + suffix.length];
    for (int i = 0; i < 16; i++) {
      a1[i] = (char)(h[i / 4] >>> (i % 4) * 8 & 0xFF);
    }
    System.arraycopy(suffix, 0, a1, 16, suffix.length);
    String a2 = "";
    if (qop.equals("auth")) {
      a2 = ":" + digestUri;
    } else if ((qop.equals("auth-int")) || (qop.equals("auth-conf"))) {
      a2 = ":" + digestUri + ":00000000000000000000000000000000";
    }
    String kd = digestToHex(md5Digest(a1)) + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + digestToHex(md5Digest(a2.toCharArray()));
    return digestToHex(md5Digest(kd.toCharArray()));
  }
  
  protected final void logError(Throwable ex, String method)
  {
    // Logging is skipped at state 0 or below, so errors from a teardown already under way stay
    // quiet.
    if (getEngineState() > 0) {
      Utils.logError(ex, method);
    }
  }
  
  public final void onTimer(int type)
  {
    // Only timer type 1 is handled. A tick that finds pingState 0 marks the period quiet, and the
    // next quiet tick sends a ping. With ping type 1, a third tick still without data ends the
    // session with -7, so a silent link with period P drops between 2P and 3P after the last data.
    // Ping type 2 sends a space and never reaches state 3.
    if (type == 1) {
      if (this.pingState == 0) {
        this.pingState = 1;
      } else if (this.pingState == 1) {
        if (Settings.pingType == 1)
        {
          this.pingState = 3;
          writeStanza("<iq/>");
        }
        else if (Settings.pingType == 2)
        {
          writeStanza(" ");
        }
      } else if (this.pingState == 3) {
        logError(new Exception("PING TIMEOUT"), "FastXmppEngine::onTimer");
        


        this.state = 0;
        stopSession();
        dispatchResult(-7);
      }
    }
  }
  
  /**
   * Static accessors let the anonymous helper threads set the private completion flags; the value
   * is returned unchanged.
   */
  static boolean setThreadDone(XmppEngine obj, boolean value)
  {
    obj.threadDone = value;
    return value;
  }
  
  static boolean setSendDone(XmppEngine obj, boolean value)
  {
    obj.sendDone = value;
    return value;
  }
  
  /**
   * Lets the HTTP write thread run the private stopSession.
   */
  static void stopSessionOf(XmppEngine obj)
  {
    obj.stopSession();
  }
}
