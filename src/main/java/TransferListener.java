/**
 * Told when a FileTransfer's progress or byte count changes.
 */
interface TransferListener
{
  void onTransferChanged();
}
