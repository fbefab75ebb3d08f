/*
 * Instances are built by the component factory from every LibraryVersion the container collects as
 * a set, plus the registry singleton. The container's versions are joined once at construction,
 * while the registry is read again on each getUserAgent call.
 */
package app.version;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Joins the given library versions, followed by those in the registry, into a single
 * space-separated string of name/version pairs.
 */
public class UserAgentPublisher implements UserAgentProvider {
    private final String base;
    private final LibraryVersionRegistry registry;

    UserAgentPublisher(Set<LibraryVersion> versions, LibraryVersionRegistry registry) {
        base = buildUserAgent(versions);
        this.registry = registry;
    }

    /**
     * Returns a {@link Component} which provides an instance of {@link
     * UserAgentPublisher}.
     */
    public static Component<UserAgentProvider> component() {
        // Depends on the set of LibraryVersion, so every component contributed into that set, such
        // as those from LibraryVersionComponents, is gathered.
        return Component.builder(UserAgentProvider.class)
                .add(Dependency.setOf(LibraryVersion.class))
                .factory(container -> create(container))
                .build();
    }

    private static UserAgentProvider create(ComponentContainer container) {
        return new UserAgentPublisher(container.setOf(LibraryVersion.class), LibraryVersionRegistry.getInstance());
    }

    /**
     * Joins name/version pairs with single spaces and no trailing space, in the set's iteration
     * order. For example {a/1, b/2} gives "a/1 b/2", and an empty set gives an empty string.
     */
    private static String buildUserAgent(Set<LibraryVersion> set) {
        StringBuilder userAgent = new StringBuilder();
        for (Iterator<LibraryVersion> iterator = set.iterator(); iterator.hasNext(); ) {
            LibraryVersion version = (LibraryVersion) iterator.next();
            userAgent.append(version.getLibraryName()).append('/').append(version.getVersion());
            if (iterator.hasNext()) {
                userAgent.append(' ');
            }
        }
        return userAgent.toString();
    }

    @Override
    public String getUserAgent() {
        // Registry versions are appended after the cached base, with one space between them; with
        // none, base is returned unchanged.
        if (registry.getLibraries().isEmpty()) {
            return base;
        }
        return base + ' ' + buildUserAgent(registry.getLibraries());
    }
}
