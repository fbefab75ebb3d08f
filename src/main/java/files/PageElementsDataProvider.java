package files;

/**
 * A presenter that provides the file viewer with the elements of the files it opens (held by
 * SessionCache while the viewer is open).
 */
public interface PageElementsDataProvider {
}
