/**
 * Receives the id a TimerCallbackTask was scheduled with.
 */
interface EventTarget
{
  void onTimer(int id);
}
