/*
 * Enforces a print order. After any change, the page must be checked at the current revision
 * before approve allows printing, and each approval uses up that check. transmitting switches on
 * recovery, which blocks approvals until freshPaper. begin and end allow one operation at a time,
 * and changed and freshPaper refuse while one is running. Every method synchronizes on the
 * instance.
 */
package uk.co.dorrelor.thermalprep;

public final class PrintGuard {
  private boolean recovery;
  private boolean busy;
  private long revision;
  /**
   * -1 means no check is recorded, and since revision starts at 0 it never matches.
   */
  private long checked = -1;

  public PrintGuard(boolean recoveryAllowed) { recovery = recoveryAllowed; }

  public synchronized void changed() {
    if (busy) throw new IllegalStateException("Wait for the current operation.");
    // Bumping the revision invalidates any revision captured earlier. For example, checked(3)
    // throws once changed has moved the revision to 4.
    revision++; checked = -1;
  }
  public synchronized long revision() { return revision; }

  public synchronized boolean recovery() { return recovery; }

  public synchronized void begin() {
    if (busy) throw new IllegalStateException("An operation is already running.");
    busy = true;
  }

  public synchronized void end() { busy = false; }

  public synchronized void checked(long seenRevision) {
    if (seenRevision != revision)
      throw new IllegalStateException("The page has changed. Check it again.");
    checked = seenRevision;
  }

  public synchronized void approve(long seenRevision) {
    if (recovery) throw new IllegalStateException("Check the paper before printing another page.");
    if (checked != seenRevision || revision != seenRevision)
      throw new IllegalStateException("Check this page without printing first.");
    // Each approval uses up the check, so printing again needs another checked call.
    checked = -1;
  }

  /**
   * The recovery flag stays set until freshPaper, so approve keeps refusing until then.
   */
  public synchronized void transmitting() { recovery = true; }

  public synchronized void freshPaper() {
    if (busy) throw new IllegalStateException("Wait for the current operation.");
    recovery = false; checked = -1;
  }
}
