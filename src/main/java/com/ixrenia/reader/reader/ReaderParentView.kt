/*
 * Empty RelativeLayout subclass that ReaderPlatformView uses as the root holding its page view.
 */
package com.ixrenia.reader.reader

import android.content.Context
import android.widget.RelativeLayout

class ReaderParentView(context: Context?) : RelativeLayout(context) {

}
