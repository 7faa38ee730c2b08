/*
 * Receives events, progress percentages, completion and connection changes that glasses_api
 * forwards from the bound service.
 */
package ai.nreal.glasses.control.Sdk;

public interface IEvent_cb {
    public void onEvent(byte[] data);
    public void onProgress(int percentage);
    public void onFinish(boolean success);
    public void onConnect(int data);
    public void  onDisconnect();
}
