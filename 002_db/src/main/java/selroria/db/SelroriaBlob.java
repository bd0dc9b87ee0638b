/*
 * Carries blob data either as an input stream with its length or as an MBAOSMarker; each
 * constructor fills only its own form.
 */
package selroria.db;

import com.other.MBAOSMarker;

import java.io.InputStream;

public class SelroriaBlob {


  public SelroriaBlob(InputStream inputStream,long length) {
    mInputStream = inputStream;
    mLength=length;
  }
  public SelroriaBlob(MBAOSMarker marker) {
    mMarker = marker;
  }

  public InputStream mInputStream;
  public long mLength;
  public MBAOSMarker mMarker=null;


}
