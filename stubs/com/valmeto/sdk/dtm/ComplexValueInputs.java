// Stand-in for the host's transformation engine: input values of an operation; the mappings run here take none.
package com.valmeto.sdk.dtm;

public class ComplexValueInputs {
}
