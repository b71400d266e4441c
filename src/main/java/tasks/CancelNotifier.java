/*
 * A Runnable that calls the dispatcher's current cancel listener, if one is set. It holds the
 * dispatcher's lock, so checking the listener and calling it happen together.
 */
package tasks;

final class CancelNotifier implements Runnable {
  final CancelDispatcher dispatcher;

  CancelNotifier(CancelDispatcher dispatcher) {
    this.dispatcher = dispatcher;
  }

  @Override
  public final void run() {
    synchronized (CancelDispatcher.getLock(dispatcher)) {
      CancelDispatcher dispatcher = this.dispatcher;
      if (CancelDispatcher.getListener(dispatcher) != null) {
        CancelDispatcher.getListener(dispatcher).onCancel();
      }
    }
  }
}
