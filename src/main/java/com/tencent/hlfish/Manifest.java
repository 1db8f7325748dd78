/*
 * Declares this package's custom permission names as string constants, nested the same way as
 * Android's Manifest.permission.
 */
package com.tencent.hlfish;

public final class Manifest
{
	public static final class permission
	{
		public static final java.lang.String	C2D_MESSAGE=	"com.tencent.hlfish.permission.C2D_MESSAGE";

		public static final java.lang.String	MESSAGE=	"com.tencent.hlfish.push.permission.MESSAGE";

		public static final java.lang.String	MIPUSH_RECEIVE=	"com.tencent.hlfish.permission.MIPUSH_RECEIVE";
	}

}
