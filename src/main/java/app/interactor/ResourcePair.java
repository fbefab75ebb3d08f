/*
 * Holds a file content object and a result function in two public final fields, set once by the
 * constructor.
 */
package app.interactor;

import app.content.FileContentImpl;
import app.function.ResultFunction;
import app.resource.ResourceFactory;

public final class ResourcePair implements ResourceFactory {
    public final FileContentImpl fileContent;
    public final ResultFunction function;

    public ResourcePair(FileContentImpl fileContent, ResultFunction function) {
        this.fileContent = fileContent;
        this.function = function;
    }


}
