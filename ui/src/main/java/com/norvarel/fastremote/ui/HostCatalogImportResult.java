/*
 * Bundles three counts, of hosts, groups and credentials, as one value.
 */
package com.norvarel.fastremote.ui;

public record HostCatalogImportResult(int hosts, int groups, int credentials) {}
