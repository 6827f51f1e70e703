// Stand-in for the host's transformation engine: the (empty) output values of a finished operation run.
package com.valmeto.sdk.dtm;

public class SimpleValueOutputs {
}
