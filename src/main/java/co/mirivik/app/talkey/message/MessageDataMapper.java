/*
 * Lets message types write their fields into a DataMap and read them back from one.
 */
package co.mirivik.app.talkey.message;

import com.google.android.gms.wearable.DataMap;

public interface MessageDataMapper {
    void populateDataMap(DataMap dataMap);
    void readDataMap(DataMap dataMap);
}
