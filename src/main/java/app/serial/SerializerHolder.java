/*
 * Exposes a Jackson SerializerProvider to callers through its single getter.
 */
package app.serial;

import com.fasterxml.jackson.databind.SerializerProvider;

public interface SerializerHolder {
   SerializerProvider getSerializerProvider();
}
