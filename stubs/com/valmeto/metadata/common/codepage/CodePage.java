// Stand-in for the host's code page metadata: the character encoding of a file; each constant is named as its charset, with "_" for "-".
package com.valmeto.metadata.common.codepage;

public enum CodePage {
	UTF_8, ISO_8859_1, US_ASCII, UTF_16
}
