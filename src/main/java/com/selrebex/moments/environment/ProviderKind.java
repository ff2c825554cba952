/*
 * Integer constants that say which provider fills the context: the SDK's own provider or Google's.
 */
package com.selrebex.moments.environment;

/**
 * The kinds of context provider.
 */
public final class ProviderKind {
    public static final int INTERNAL = 0;
    public static final int GOOGLE = 1;

    private ProviderKind() {
    }
}
