package ai.nreal.controller;

import android.os.Bundle;

/**
 * Receives what a Device sends: its 3DF data as bytes under "data_event", its battery level as a
 * decimal string under "batt_event".
 */
public interface IControllerEventCallback {
    void on3DFEvent(Bundle bundle);
    void onBattaryEvent(Bundle bundle);
}
