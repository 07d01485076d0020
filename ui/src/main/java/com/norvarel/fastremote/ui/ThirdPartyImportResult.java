package com.norvarel.fastremote.ui;

/** Counts reported by a selective third-party import. */
public record ThirdPartyImportResult(int hosts, int groups, int credentials, int skipped) {
}
