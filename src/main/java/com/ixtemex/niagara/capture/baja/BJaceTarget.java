/*
 * Holds the connection settings for one remote station and offers a connection test that writes
 * its status into lastResult. The testConnection action checks host and username, then a daemon
 * thread opens a FOX session, resolves a fixed file ORD through it and counts directory entries.
 * Entries whose names end in ".optg1" are counted apart from the total. Separately, every change
 * to apiKey compares it with sibling BJaceTarget slots of the same parent component. A match
 * writes a duplicate warning into lastResult, and a later non-match resets only that warning. Both
 * paths write lastResult, so whichever writes last is what the slot sheet shows.
 */
package com.ixtemex.niagara.capture.baja;

import java.util.logging.Level;
import java.util.logging.Logger;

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
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * One configured remote JACE reached over FOX. The connection test
 * resolves {@code file:^ixtemex} on the remote station and counts the
 * bundles waiting there. The {@code apiKey} is checked against sibling
 * targets; a duplicate is flagged in {@code lastResult}.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "enabled",
      type = "boolean", defaultValue = "true",
      flags = Flags.SUMMARY),
  @NiagaraProperty(name = "foxHost",
      type = "String", defaultValue = "",
      flags = Flags.SUMMARY),
  @NiagaraProperty(name = "port",
      type = "int", defaultValue = "4911",
      flags = Flags.SUMMARY),
  @NiagaraProperty(name = "secureConnection",
      type = "boolean", defaultValue = "true"),
  @NiagaraProperty(name = "username",
      type = "String", defaultValue = ""),
  @NiagaraProperty(name = "password",
      type = "BPassword", defaultValue = "BPassword.DEFAULT"),
  @NiagaraProperty(name = "apiKey",
      type = "String", defaultValue = ""),
  @NiagaraProperty(name = "lastResult",
      type = "String", defaultValue = "not tested",
      flags = Flags.READONLY | Flags.SUMMARY)
})
@NiagaraAction(name = "testConnection")
public class BJaceTarget extends BComponent
{

  private static final Logger LOG = Logger.getLogger(BJaceTarget.class.getName());
  // The remote directory is fixed here rather than configurable, and the same string appears in
  // the not-a-directory message.
  private static final String REMOTE_DIR_ORD = "file:^ixtemex";

  public boolean getEnabled()                { return getBoolean(enabled); }
  public void    setEnabled(boolean v)       { setBoolean(enabled, v, null); }
  /** Per-JACE on/off switch. Defaults {@code true} so newly-added
      targets are enabled without further configuration. */
  public static final Property enabled = newProperty(Flags.SUMMARY, true, null);

  public String getFoxHost()                 { return getString(foxHost); }
  public void   setFoxHost(String v)         { setString(foxHost, v, null); }
  public static final Property foxHost = newProperty(Flags.SUMMARY, "", null);

  public int  getPort()                      { return getInt(port); }
  public void setPort(int v)                 { setInt(port, v, null); }
  public static final Property port =
      newProperty(Flags.SUMMARY, 4911, null);

  public boolean getSecureConnection()       { return getBoolean(secureConnection); }
  public void    setSecureConnection(boolean v) { setBoolean(secureConnection, v, null); }
  public static final Property secureConnection = newProperty(0, true, null);

  public String getUsername()                { return getString(username); }
  public void   setUsername(String v)        { setString(username, v, null); }
  public static final Property username = newProperty(0, "", null);

  public BPassword getPassword()             { return (BPassword) get(password); }
  public void      setPassword(BPassword v)  { set(password, v, null); }
  public static final Property password = newProperty(0, BPassword.DEFAULT, null);

  public String getApiKey()                  { return getString(apiKey); }
  public void   setApiKey(String v)          { setString(apiKey, v, null); }
  public static final Property apiKey = newProperty(0, "", null);

  public String getLastResult()              { return getString(lastResult); }
  public void   setLastResult(String v)      { setString(lastResult, v, null); }
  public static final Property lastResult =
      newProperty(Flags.READONLY | Flags.SUMMARY, "not tested", null);

  public void testConnection()               { invoke(testConnection, null, null); }
  public static final Action testConnection = newAction(Flags.OPERATOR, null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJaceTarget.class);

  // A single static icon is shared by all instances and is loaded from the module by ORD string.
  private static final BIcon icon =
      BIcon.make("module://ixtemexCapture/com/ixtemex/images/Ixtemex-Logo-16.png");
  @Override public BIcon getIcon() { return icon; }

  /** Fast probe: open the FOX session + resolve {@code file:^ixtemex}
      to verify the remote side is reachable. The status string
      surfaces in the slot sheet's lastResult property. */
  public void doTestConnection()
  {
    String h = getFoxHost();
    String user = getUsername();
    if (h.isEmpty() || user.isEmpty())
    {
      setLastResult("error - foxHost/username required");
      return;
    }
    setLastResult("testing...");
    // The thread name includes this target's slot name, so tests running on several targets at
    // once can be told apart in thread dumps.
    Thread t = new Thread(this::runTest, "JaceTarget-test-" + getName());
    t.setDaemon(true);
    t.start();
  }

  private void runTest()
  {
    String h = getFoxHost();
    int    p = getPort();
    String user = getUsername();

    // The same tag is passed to engageNoRetry and disengage so the two calls pair up.
    String purpose = "ixtemex-jacetarget-" + System.identityHashCode(this);
    String pass;
    try { pass = getPassword().getValue(); }
    catch (SecurityException se)
    {
      LOG.log(Level.WARNING, "[JaceTarget] Cannot read password", se);
      setLastResult("error - cannot read password: " + se.getMessage());
      return;
    }

    // This flag chooses between "foxs" and "fox" in the log line and is passed to make as the
    // secure-connection argument.
    boolean secure = getSecureConnection();

    BFoxProxySession session = null;
    try
    {
      LOG.info("[JaceTarget] Opening " + (secure ? "foxs" : "fox")
          + " session " + user + "@" + h + ":" + p);
      BHost bhost = BHost.getHost(h);
      session = BFoxProxySession.make(bhost, p, secure, user, pass);
      session.engageNoRetry(purpose);

      BObject resolved = BOrd.make(REMOTE_DIR_ORD).get(session);
      // A null resolution fails instanceof and reports "unexpected type: null".
      if (!(resolved instanceof javax.baja.file.BIFile))
      {
        setLastResult("unexpected type: "
            + (resolved == null ? "null" : resolved.getClass().getSimpleName()));
        return;
      }
      javax.baja.file.BIFile dir = (javax.baja.file.BIFile) resolved;
      if (!dir.isDirectory())
      {
        setLastResult(REMOTE_DIR_ORD + " exists but is not a directory");
        return;
      }
      javax.baja.file.BFileSpace fs = dir.getFileSpace();
      javax.baja.file.BIFile[] children = fs.getChildren(dir);
      // Example: children a.optg1, b.optg1 and notes.txt give "OK - 2 pending bundle(s), 3 total
      // entries"; the suffix match is case-sensitive, so X.OPTG1 is not counted as a bundle.
      int total = (children == null) ? 0 : children.length;
      int bundles = 0;
      if (children != null)
      {
        for (javax.baja.file.BIFile child : children)
        {
          String name = child.getFileName();
          if (name != null && name.endsWith(".optg1")) bundles++;
        }
      }
      setLastResult("OK - " + bundles + " pending bundle(s), " + total + " total entries");
    }
    catch (Exception e)
    {
      // The host is included in the log message so failures can be matched to a target; lastResult
      // gets only the exception class and message.
      LOG.log(Level.WARNING, "[JaceTarget] Test failed for " + h, e);
      setLastResult("error - " + e.getClass().getSimpleName() + ": " + e.getMessage());
    }
    finally
    {
      // Disengage and close each have their own try, so one failing does not skip the other;
      // failures are logged at FINE only.
      if (session != null)
      {
        try { session.disengage(purpose); } catch (Exception ignore) { LOG.log(Level.FINE, "disengage failed", ignore); }
        try { session.close(); } catch (Exception ignore) { LOG.log(Level.FINE, "close failed", ignore); }
      }
    }
  }

  // The same prefix is used both to write the warning and to recognise it in
  // clearStaleDuplicateWarning, so changing it here keeps both in step.
  private static final String DUPLICATE_WARNING_PREFIX = "WARNING - duplicate apiKey with ";

  /** Re-checks the apiKey against sibling targets whenever it changes,
      so a conflict shows up in lastResult right away. */
  @Override
  public void changed(final Property prop, final Context cx)
  {
    // Only apiKey triggers the check, so the setLastResult calls it makes, which also arrive here
    // as changes, do not start it again.
    super.changed(prop, cx);
    if (prop == apiKey)
    {
      checkApiKeyCollision();
    }
  }

  /** Compare this target's apiKey against every sibling JaceTarget in
      the same parent component. On match, stamp the colliding
      sibling's slot name into lastResult so the operator sees a
      visible conflict warning. On no match, clear any prior
      duplicate warning so a typo-then-fix transition restores
      lastResult. Empty apiKeys are skipped. */
  private void checkApiKeyCollision()
  {
    // Trimming makes " k1" and "k1" collide; the comparison is otherwise exact and case-sensitive.
    String mine = getApiKey().trim();
    if (mine.isEmpty())
    {
      // An empty key cannot collide, but a warning left from an earlier key is still cleared.
      clearStaleDuplicateWarning();
      return;
    }
    javax.baja.sys.BComplex parent = getParent();
    // With no component parent the method returns without touching lastResult, so any earlier
    // warning stays in place.
    if (!(parent instanceof BComponent)) return;
    BComponent parentComponent = (BComponent) parent;
    String duplicateWith = null;
    // The first matching Property slot in slot order is the one named in the warning, because the
    // loop breaks there.
    for (Slot slot : parentComponent.getSlotsArray())
    {
      if (!(slot instanceof Property)) continue;
      Object child;
      // A slot whose value cannot be read is skipped rather than ending the check.
      try { child = parentComponent.get((Property) slot); }
      catch (Exception e) { continue; }
      if (!(child instanceof BJaceTarget)) continue;
      // This is an identity check, so this target is never compared with itself.
      if (child == this) continue;
      BJaceTarget sibling = (BJaceTarget) child;
      String theirs = sibling.getApiKey().trim();
      if (theirs.isEmpty()) continue;
      if (mine.equals(theirs))
      {
        duplicateWith = slot.getName();
        break;
      }
    }
    // Only this target's lastResult is stamped; the sibling shows a warning only when its own
    // apiKey changes.
    if (duplicateWith != null)
    {
      setLastResult(DUPLICATE_WARNING_PREFIX + duplicateWith);
      LOG.warning("[JaceTarget] Duplicate apiKey detected: "
          + getName() + " collides with " + duplicateWith);
    }
    else
    {
      clearStaleDuplicateWarning();
    }
  }

  private void clearStaleDuplicateWarning()
  {
    String current = getLastResult();
    // Only a duplicate warning is reset; for example "WARNING - duplicate apiKey with jace2"
    // becomes "not tested", while an "OK - ..." or "error - ..." test result is left as it is.
    if (current != null && current.startsWith(DUPLICATE_WARNING_PREFIX))
    {
      setLastResult("not tested");
    }
  }
}
