package com.other;

import java.util.Hashtable;

public class SkinMenuAction implements Action
{
    public void process( Request request )
    {
        String sLoginStatus = Login.getUserType(request, request.getAttribute("login"), ContextManager.getContextId(request));
        // These long term values name per skin substitutions, such as "<SUB SKIN3_MENUFOOTER>" for
        // skin 3.
        request.mLongTerm.put("MENUFOOTER", "<SUB SKIN" + request.mCurrent.get("skinNo") + "_MENUFOOTER>" );
        request.mLongTerm.put("HEADER2", "<SUB SKIN" + request.mCurrent.get("skinNo") + "_USERHEADER2>" );
        request.mLongTerm.put("FOOTER2", "<SUB SKIN" + request.mCurrent.get("skinNo") + "_USERFOOTER2>" );
        if (Login.ADMINSTRING.equals(sLoginStatus))
        {
            // Admin and read only users get role specific header and footer, as at login. Other
            // users keep the user ones.
            request.mLongTerm.put("HEADER2", "<SUB SKIN" + request.mCurrent.get("skinNo") + "_ADMINHEADER2>" );
            request.mLongTerm.put("FOOTER2", "<SUB SKIN" + request.mCurrent.get("skinNo") + "_ADMINFOOTER2>" );
        }
        else if (Login.READONLYSTRING.equals(sLoginStatus))
        {
            request.mLongTerm.put("HEADER2", "<SUB SKIN" + request.mCurrent.get("skinNo") + "_READONLYHEADER2>" );
            request.mLongTerm.put("FOOTER2", "<SUB SKIN" + request.mCurrent.get("skinNo") + "_READONLYFOOTER2>" );
        }
        Hashtable globalProperties = ContextManager.getGlobalProperties(request);
        String oldSkinNo = (String)globalProperties.get("skinNo");
        // The global skin is switched only while the main menu chain runs, then put back. If
        // processChain throws, the old value is not restored.
        globalProperties.put("skinNo", request.mCurrent.get("skinNo"));
        request.mCurrent.put( "page", "com.other.MainMenu" );
        HttpHandler.getInstance().processChain( request );
        // an unset skin (null, which the table cannot hold) is put back by removing the key
        if (oldSkinNo == null) globalProperties.remove("skinNo"); else globalProperties.put("skinNo", oldSkinNo);
    }
}
