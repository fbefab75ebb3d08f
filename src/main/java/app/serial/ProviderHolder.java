/*
 * Empty subtype of SerializerHolder, adding nothing beyond the serializer provider getter.
 */
package app.serial;

public interface ProviderHolder extends SerializerHolder {
}
