/*
 * Connects an Android GLSurfaceView to a native viewer that is held as a long handle, passing GL
 * lifecycle callbacks, touch input and viewer commands on to native methods. The constructor
 * creates the native viewer only when the native libraries are loaded, and each public method
 * checks the handle first, either doing nothing or returning a fixed fallback. A file open is
 * deferred until onSurfaceCreated has run cppInit: the path and callbacks wait in pending fields
 * and are replayed there. Result callbacks are posted through the view's message queue.
 * onContextDestroyed clears the initialized flag, so the next surface creation runs cppInit again.
 */
package com.zalrira.watcher3d;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OcctJniRenderer implements GLSurfaceView.Renderer
{
  /**
   * 0 means no native viewer exists. This is the case when the native libraries were not loaded,
   * and after destroy. Every method checks for it before making a native call.
   */
  private long myCppViewer      = 0; // Native C++ pointer
  /**
   * True only from an onSurfaceCreated with a live viewer until the next onContextDestroyed; open
   * uses it to choose between queuing a request and opening at once.
   */
  private boolean myIsInitialized = false;
  private GLSurfaceView myView;

  /**
   * An empty path means nothing is queued, since onSurfaceCreated tests isEmpty. A second open
   * before initialization overwrites all three fields, so only the last request and its callbacks
   * are ever run.
   */
  private String myPendingPath    = "";
  private Runnable myPendingSuccess = null;
  private Runnable myPendingFailure = null;

  OcctJniRenderer (GLSurfaceView theView, float theScreenRatio)
  {
    myView = theView;
    if (OcctJniActivity.areNativeLoaded)
    {
      // The app's private files directory is handed to the native side as its documents path.
      myCppViewer = cppCreate(theScreenRatio, theView.getContext().getFilesDir().getAbsolutePath());
    }
  }
  
  public void open (String thePath, Runnable theSuccess, Runnable theFailure)
  {
    // Without a native viewer the failure callback is posted at once, so the caller still gets an
    // answer.
    if (myCppViewer == 0)
    {
      if (theFailure != null) myView.post (theFailure);
      return;
    }

    if (!myIsInitialized)
    {
      // Queue the open; onSurfaceCreated will call cppInit then finishOpen
      myPendingPath    = thePath;
      myPendingSuccess = theSuccess;
      myPendingFailure = theFailure;
    }
    else
    {
      finishOpen (thePath, theSuccess, theFailure);
    }
  }

  /**
   * Calls cppOpen on the calling thread, which is the GL thread when the call comes from
   * onSurfaceCreated. On a false result the failure callback takes the place of the success one,
   * so a single post covers both outcomes. If the chosen callback is null, nothing is posted.
   */
  private void finishOpen (String thePath, Runnable theSuccess, Runnable theFailure)
  {
    boolean isOK = cppOpen (myCppViewer, thePath);
    if (!isOK) theSuccess = theFailure;
    if (theSuccess != null) myView.post (theSuccess);
  }
  
  /** Frees the native viewer; every later call does nothing, as without native libraries. */
  public void destroy()
  {
    if (myCppViewer != 0)
    {
      cppDestroy (myCppViewer);
      // Zeroing the handle after the native free sends later calls into the zero checks instead of
      // passing a freed pointer.
      myCppViewer = 0;
    }
  }

  public void onContextDestroyed()
  {
    // Later open calls are queued again until a new surface has been created and initialized.
    myIsInitialized = false;
  }

  @Override
  public void onDrawFrame (GL10 gl)
  {
    // A true result from cppRedraw requests one more frame, so repeated drawing continues only
    // while the native side keeps asking for it.
    if (myCppViewer != 0 && cppRedraw (myCppViewer))
      myView.requestRender();
  }

  @Override
  public void onSurfaceChanged (GL10 gl, int width, int height)
  {
    if (myCppViewer != 0)
      cppResize (myCppViewer, width, height);
  }

  @Override
  public void onSurfaceCreated (GL10 gl, EGLConfig config)
  {
    if (myCppViewer != 0)
    {
      // Initialization must come before any queued open, because open defers all work until this
      // flag is set.
      cppInit (myCppViewer);
      myIsInitialized = true;

      if (!myPendingPath.isEmpty())
      {
        finishOpen (myPendingPath, myPendingSuccess, myPendingFailure);
        // Clearing the queue stops a later surface recreation from reopening the same file and
        // posting its callbacks a second time.
        myPendingPath    = "";
        myPendingSuccess = null;
        myPendingFailure = null;
      }
    }
  }

  public void onAddTouchPoint (int theId, float x, float y)
  {
    if (myCppViewer != 0)
      cppAddTouchPoint (myCppViewer, theId, x, y);
  }

  public void onUpdateTouchPoint (int theId, float x, float y)
  {
    if (myCppViewer != 0)
      cppUpdateTouchPoint (myCppViewer, theId, x, y);
  }

  public void onRemoveTouchPoint (int theId)
  {
    if (myCppViewer != 0)
      cppRemoveTouchPoint (myCppViewer, theId);
  }

  public void onSelectInViewer (float x, float y)
  {
    if (myCppViewer != 0)
      cppSelectInViewer (myCppViewer, x, y);
  }

  public void fitAll()
  {
    if (myCppViewer != 0)
      cppFitAll (myCppViewer);
  }

  public void hideSelected()
  {
    if (myCppViewer != 0)
      cppHideSelected (myCppViewer);
  }

  public void restoreAll()
  {
    if (myCppViewer != 0)
      cppRestoreAll (myCppViewer);
  }

  public void toggleSection()
  {
    if (myCppViewer != 0)
      cppToggleSection (myCppViewer);
  }

  public void setSection (int theAxis, double theFraction)
  {
    if (myCppViewer != 0)
      cppSetSection (myCppViewer, theAxis, theFraction);
  }

  public void measureSelected()
  {
    if (myCppViewer != 0)
      cppMeasureSelected (myCppViewer);
  }

  public void setMeasureMode (int theMode)
  {
    if (myCppViewer != 0)
      cppSetMeasureMode (myCppViewer, theMode);
  }

  public void reportMass (double theMass)
  {
    if (myCppViewer != 0)
      cppReportMass (myCppViewer, theMass);
  }

  public void setPartVisible (int theRootIdx, boolean theVisible)
  {
    if (myCppViewer != 0)
      cppSetPartVisible (myCppViewer, theRootIdx, theVisible);
  }

  public void setNodeVisible (int theNodeIdx, boolean theVisible)
  {
    if (myCppViewer != 0)
      cppSetNodeVisible (myCppViewer, theNodeIdx, theVisible);
  }

  public void focusNode (int theNodeIdx)
  {
    if (myCppViewer != 0)
      cppFocusNode (myCppViewer, theNodeIdx);
  }

  public String flatPartList()
  {
    // Without a viewer the two list methods return a readable placeholder, while the tree,
    // properties and geometry methods below return an empty string.
    return myCppViewer != 0 ? cppFlatPartList (myCppViewer) : "No model loaded";
  }

  public String partList()
  {
    return myCppViewer != 0 ? cppPartList (myCppViewer) : "No model loaded";
  }

  public String partTree()
  {
    return myCppViewer != 0 ? cppPartTree (myCppViewer) : "";
  }

  public String nodeProperties (int theIdx)
  {
    return myCppViewer != 0 ? cppNodeProperties (myCppViewer, theIdx) : "";
  }

  public String sectionBounds (int theAxis)
  {
    // The fallback is three tab-separated zeros, so a caller that splits on tabs still gets three
    // fields.
    return myCppViewer != 0 ? cppSectionBounds (myCppViewer, theAxis) : "0\t0\t0";
  }

  public String quotationGeometry()
  {
    return myCppViewer != 0 ? cppQuotationGeometry (myCppViewer) : "";
  }

  public boolean exportPrintStl (String theVisPaths)
  {
    // The short-circuit returns false without calling native code when no viewer exists.
    return myCppViewer != 0 && cppExportPrintStl (myCppViewer, theVisPaths);
  }

  public void setProj (final TypeOfOrientation theOrientation)
  {
    if (myCppViewer == 0)
      return;

    // Each orientation constant maps to exactly one native projection call. Because all six
    // constants are covered, no orientation is silently ignored.
    switch (theOrientation)
    {
      case Xpos: cppSetXposProj (myCppViewer); break;
      case Ypos: cppSetYposProj (myCppViewer); break;
      case Zpos: cppSetZposProj (myCppViewer); break;
      case Xneg: cppSetXnegProj (myCppViewer); break;
      case Yneg: cppSetYnegProj (myCppViewer); break;
      case Zneg: cppSetZnegProj (myCppViewer); break;
    }
  }

  enum TypeOfOrientation
  {
    Xpos, Ypos, Zpos, Xneg, Yneg, Zneg
  }

  public void postMessage (String theMessage)
  {
    // This call needs no native viewer, since it goes only to the logger.
    OcctJniLogger.postMessage (theMessage);
  }

  // ================================================================
  // C++ native methods
  // ================================================================
  private native long    cppCreate           (float theScreenRatio, String theDocumentsPath);
  /**
   * Every native method after cppCreate takes the handle that cppCreate returned as its first
   * argument; the Java wrappers never pass a zero handle.
   */
  private native void    cppDestroy          (long cppAppAddr);
  private native boolean cppOpen             (long cppAppAddr, String thePath);
  private native void    cppInit             (long cppAppAddr);
  private native boolean cppRedraw           (long cppAppAddr);
  private native void    cppResize           (long cppAppAddr, int theWidth, int theHeight);
  private native void    cppAddTouchPoint    (long cppAppAddr, int theId, float x, float y);
  private native void    cppUpdateTouchPoint (long cppAppAddr, int theId, float x, float y);
  private native void    cppRemoveTouchPoint (long cppAppAddr, int theId);

  private native void    cppSelectInViewer   (long cppAppAddr, float x, float y);
  private native void    cppFitAll           (long cppAppAddr);
  private native void    cppHideSelected     (long cppAppAddr);
  private native void    cppRestoreAll       (long cppAppAddr);

  private native void    cppSetXposProj      (long cppAppAddr);
  private native void    cppSetYposProj      (long cppAppAddr);
  private native void    cppSetZposProj      (long cppAppAddr);
  private native void    cppSetXnegProj      (long cppAppAddr);
  private native void    cppSetYnegProj      (long cppAppAddr);
  private native void    cppSetZnegProj      (long cppAppAddr);
  private native void    cppToggleSection    (long cppAppAddr);
  private native void    cppSetSection       (long cppAppAddr, int theAxis, double theFraction);
  private native String  cppSectionBounds    (long cppAppAddr, int theAxis);
  private native void    cppMeasureSelected  (long cppAppAddr);
  private native void    cppSetMeasureMode   (long cppAppAddr, int theMode);
  private native void    cppReportMass       (long cppAppAddr, double theMass);
  private native void    cppSetPartVisible   (long cppAppAddr, int theRootIdx, boolean theVisible);
  private native void    cppSetNodeVisible   (long cppAppAddr, int theNodeIdx, boolean theVisible);
  private native void    cppFocusNode        (long cppAppAddr, int theNodeIdx);
  private native String  cppFlatPartList     (long cppAppAddr);
  private native String  cppPartList         (long cppAppAddr);
  private native String  cppPartTree         (long cppAppAddr);
  private native String  cppNodeProperties   (long cppAppAddr, int theIdx);
  private native String  cppQuotationGeometry(long cppAppAddr);
  private native boolean cppExportPrintStl   (long cppAppAddr, String theVisPaths);
}
