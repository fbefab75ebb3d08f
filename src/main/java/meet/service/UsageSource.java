/*
 * Supplies usage values as a long array for an org, channel and binding.
 */
package meet.service;

public interface UsageSource {
    long[] readUsage(String orgId, String channelId, String bindingId,
                     long sForMs, long eInMs, long limitMs, boolean mime);
}
