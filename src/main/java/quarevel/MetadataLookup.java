package quarevel;

/**
 * Lookup of phone metadata by region code and by calling code.
 */
public interface MetadataLookup extends RegionLookup, CallingCodeLookup {
}
