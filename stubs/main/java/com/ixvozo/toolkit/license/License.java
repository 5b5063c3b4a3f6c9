package com.ixvozo.toolkit.license;

/**
 * Stand-in for the licence answer of the maker's toolkit service, which is not rebuilt here. It is
 * only a type: nothing here grants a licence, and a licence server, if ever asked, would refuse.
 */
public final class License {
}
