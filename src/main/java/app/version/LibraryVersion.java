package app.version;

abstract class LibraryVersion {
  /** The library name. */
  public abstract /*NonNull*/ String getLibraryName();

  /** The version of the library. */
  public abstract /*NonNull*/ String getVersion();

  /**
   * Throws NullPointerException if either argument is null.
   */
  static /*NonNull*/ LibraryVersion create(
      /*NonNull*/ String libraryName, /*NonNull*/ String version) {
    return new LibraryVersionValue(libraryName, version);
  }
}
