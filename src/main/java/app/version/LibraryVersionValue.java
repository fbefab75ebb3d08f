/*
 * Immutable LibraryVersion holding a non-null name and version, compared by value.
 */
package app.version;

final class LibraryVersionValue extends LibraryVersion {
  private final String libraryName;
  private final String version;

  LibraryVersionValue(String libraryName, String libraryVersion) {
    // A null name or version fails at once with a NullPointerException naming the field.
    if (libraryName == null) {
      throw new NullPointerException("Null libraryName");
    }
    this.libraryName = libraryName;
    if (libraryVersion == null) {
      throw new NullPointerException("Null version");
    }
    this.version = libraryVersion;
  }

  /** The library name. */
  @Override
  public String getLibraryName() {
    return this.libraryName;
  }

  /** The version of the library. */
  @Override
  public String getVersion() {
    return this.version;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any LibraryVersion, not only this class, and compares name and version through the
    // getters.
    if (o instanceof LibraryVersion) {
      LibraryVersion that = (LibraryVersion) o;
      return (this.libraryName.equals(that.getLibraryName()))
          && (this.version.equals(that.getVersion()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes the two string hashes by multiplying by 1000003 and XORing each in turn, so values
    // equal by name and version hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.libraryName.hashCode();
    h$ *= 1000003;
    h$ ^= this.version.hashCode();
    return h$;
  }

  @Override
  public /*NonNull*/ String toString() {
    return "LibraryVersion{"
        + "libraryName=" + libraryName + ", "
        + "version=" + version
        + "}";
  }

}
