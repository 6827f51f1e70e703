// Stand-in for the host's transformation engine: a licence handed to the engine; the stand-in engine checks none.
package com.valmeto.sdk.dtm;

public class TransformationMachineLicense {
}
