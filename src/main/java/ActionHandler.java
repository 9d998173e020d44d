/**
 * Receives the command ids that screens, items and timers send.
 */
interface ActionHandler
{
  void handleCommand(int id);
}
