/*
 * Runs a single FOX connectivity check on demand and writes its outcome as text into the result
 * property. The testConnection action checks host and username on the caller's thread, then hands
 * the work to a daemon thread. That thread reads the configuration slots, opens and engages a
 * proxy session, resolves a file ORD built from remoteDir through it, and inspects what comes
 * back. Every exit path, including a thrown exception, sets result to one status string. The
 * finally block disengages and closes the session whenever one was created.
 */
package com.ixtemex.niagara.capture.baja;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.fox.BFoxProxySession;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * One-shot diagnostic for live-testing a FOX session against a remote
 * station: opens the session, resolves a {@code file:} ORD for the
 * configured directory through it and reports what it finds in the
 * {@code result} property.
 */
@NiagaraType
@NiagaraProperties({
    // These annotation defaults match the newProperty defaults declared below, so changing one
    // default means changing the other to keep them in step.
    @NiagaraProperty(name = "foxHost", type = "String", defaultValue = "",
        flags = Flags.SUMMARY),
    @NiagaraProperty(name = "port", type = "int", defaultValue = "1911",
        flags = Flags.SUMMARY),
    @NiagaraProperty(name = "useFoxs", type = "boolean", defaultValue = "false"),
    @NiagaraProperty(name = "username", type = "String", defaultValue = ""),
    @NiagaraProperty(name = "password", type = "BPassword", defaultValue = "BPassword.DEFAULT"),
    @NiagaraProperty(name = "remoteDir", type = "String", defaultValue = "^ixtemex"),
    @NiagaraProperty(name = "result", type = "String", defaultValue = "not run",
        flags = Flags.READONLY | Flags.SUMMARY)
})
@NiagaraAction(name = "testConnection")
public class BFoxConnectSpike extends BComponent
{

  private static final Logger LOG = Logger.getLogger(BFoxConnectSpike.class.getName());

  public String getFoxHost()                       { return getString(foxHost); }
  public void   setFoxHost(String v)               { setString(foxHost, v, null); }
  public static final Property foxHost =
      newProperty(Flags.SUMMARY, "", null);

  public int    getPort()                          { return getInt(port); }
  public void   setPort(int v)                     { setInt(port, v, null); }
  public static final Property port =
      newProperty(Flags.SUMMARY, 1911, null);

  public boolean getUseFoxs()                      { return getBoolean(useFoxs); }
  public void    setUseFoxs(boolean v)             { setBoolean(useFoxs, v, null); }
  public static final Property useFoxs =
      newProperty(0, false, null);

  public String getUsername()                      { return getString(username); }
  public void   setUsername(String v)              { setString(username, v, null); }
  public static final Property username =
      newProperty(0, "", null);

  public BPassword getPassword()                   { return (BPassword) get(password); }
  public void      setPassword(BPassword v)        { set(password, v, null); }
  public static final Property password =
      newProperty(0, BPassword.DEFAULT, null);

  public String getRemoteDir()                     { return getString(remoteDir); }
  public void   setRemoteDir(String v)             { setString(remoteDir, v, null); }
  public static final Property remoteDir =
      newProperty(0, "^ixtemex", null);

  public String getResult()                        { return getString(result); }
  public void   setResult(String v)                { setString(result, v, null); }
  public static final Property result =
      newProperty(Flags.READONLY | Flags.SUMMARY, "not run", null);

  public void testConnection()                     { invoke(testConnection, null, null); }
  public static final Action testConnection = newAction(Flags.OPERATOR, null);

  @Override public Type getType()  { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxConnectSpike.class);

  /** Reflective dispatch. Schedules the connect attempt asynchronously
      so the slot-sheet stays responsive. */
  public void doTestConnection()
  {
    // The check runs before any thread starts, so a missing host or username is reported at once;
    // it tests only for emptiness, so a whitespace-only value passes.
    String h = getFoxHost();
    String user = getUsername();
    if (h.isEmpty() || user.isEmpty())
    {
      setResult("error - foxHost/username required");
      return;
    }
    setResult("running...");

    // Each invocation starts a new daemon thread, which does not keep the VM alive; if runs
    // overlap, each writes result and the last to finish wins.
    Thread t = new Thread(this::runTest, "FoxConnectSpike");
    t.setDaemon(true);
    t.start();
  }

  private void runTest()
  {
    // Slots are read again here, so the worker uses whatever values are current when it starts,
    // not those seen by the action.
    String h = getFoxHost();
    int    p = getPort();
    boolean foxs = getUseFoxs();
    String user = getUsername();
    String dir = getRemoteDir();

    // The same tag string is passed to engageNoRetry and to disengage, so the two calls pair up
    // for this instance.
    String purpose = "ixtemex-spike-" + System.identityHashCode(this);

    String pass;
    // A SecurityException here ends the run before any session exists, and this code sits outside
    // the try, so there is nothing to clean up.
    try { pass = getPassword().getValue(); }
    catch (SecurityException se)
    {
      LOG.log(Level.WARNING, "[FoxSpike] Cannot read password", se);
      setResult("error - cannot read password slot: " + se.getMessage());
      return;
    }

    // Stays null until make returns, so the finally block only cleans up a session that was
    // actually created.
    BFoxProxySession session = null;
    try
    {
      LOG.info("[FoxSpike] Opening " + (foxs ? "foxs" : "fox")
          + " session " + user + "@" + h + ":" + p);
      BHost bhost = BHost.getHost(h);
      session = BFoxProxySession.make(bhost, p, foxs, user, pass);
      // If engaging throws, session is already assigned, so the finally block still disengages and
      // closes it.
      session.engageNoRetry(purpose);
      LOG.info("[FoxSpike] Session engaged");

      // Resolve directory ORD through the engaged session
      String ordStr = "file:" + dir;
      LOG.info("[FoxSpike] Resolving ORD '" + ordStr + "' against session");
      // With the default remoteDir the ORD string is "file:^ixtemex".
      BObject resolved = BOrd.make(ordStr).get(session);
      LOG.info("[FoxSpike] Resolved type: " +
          (resolved == null ? "null" : resolved.getClass().getName()));

      // A null result also fails instanceof and is reported as "not a BIFile: null".
      if (!(resolved instanceof BIFile))
      {
        setResult("resolved OK but not a BIFile: "
            + (resolved == null ? "null" : resolved.getClass().getSimpleName()));
        return;
      }
      BIFile target = (BIFile) resolved;
      BFileSpace fs = target.getFileSpace();
      if (fs == null)
      {
        setResult("resolved BIFile but getFileSpace() returned null");
        return;
      }
      // A plain file is reported by name and size instead of being listed.
      if (!target.isDirectory())
      {
        setResult("resolved OK; " + target.getFileName()
            + " is a file, size=" + target.getSize());
        return;
      }
      BIFile[] children = fs.getChildren(target);
      // A null child array is treated as an empty directory, giving "OK - 0 entries in ..." with
      // no brackets.
      int count = (children == null) ? 0 : children.length;
      StringBuilder sample = new StringBuilder();
      // At most three names are listed; e.g. 5 entries give "OK - 5 entries in ^ixtemex [a, b, c,
      // ...]", and 0 entries omit the brackets.
      int max = Math.min(count, 3);
      for (int i = 0; i < max; i++)
      {
        if (i > 0) sample.append(", ");
        sample.append(children[i].getFileName());
      }
      if (count > max) sample.append(", ...");
      String summary = "OK - " + count + " entries in " + dir
          + (count == 0 ? "" : " [" + sample + "]");
      LOG.info("[FoxSpike] " + summary);
      setResult(summary);
    }
    catch (Exception e)
    {
      // Any failure after the password read ends up here, giving text such as "error -
      // IOException: <message>"; the message part may read "null".
      LOG.log(Level.WARNING, "[FoxSpike] Test failed", e);
      setResult("error - " + e.getClass().getSimpleName()
          + ": " + e.getMessage());
    }
    finally
    {
      // Disengage runs before close, and each sits in its own try, so a failure in one does not
      // skip the other; such failures are logged at FINE and leave result unchanged.
      if (session != null)
      {
        try { session.disengage(purpose); }
        catch (Exception e) { LOG.log(Level.FINE, "[FoxSpike] disengage failed", e); }
        try { session.close(); }
        catch (Exception e) { LOG.log(Level.FINE, "[FoxSpike] close failed", e); }
      }
    }
  }
}
