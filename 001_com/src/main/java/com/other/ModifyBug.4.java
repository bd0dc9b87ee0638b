package com.other;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ModifyBug implements Action
{
    public static int getFolderTableHtml( Request AI_Request, Vector AD_FileVector,
                                   Hashtable ALh_Attach, AttachmentManager AX_Attach,
                                   SimpleDateFormat AS_Formatter, boolean AZ_Modify,
                                   boolean AZ_Anon, StringBuffer AS_div,
                                   StringBuffer AS_Txt, StringBuffer AS_Table,
                                   StringBuffer AS_Hidden, StringBuffer AS_Script,
                                   AttachmentFolder ALA_RootFolder, AttachmentFolder AL_Folder,
                                   int AI_Count, int AI_Lvl, boolean AZ_Email )
    {
        // Sort the list of child objects.
        SortedEnumeration AL_Children = new SortedEnumeration( AL_Folder.getFolderList().elements(), new FolderSortComparator( AX_Attach ) );
        Vector AL_ChildVector = AL_Children.getAsVector();
        
        //  Indentation for the current level.
        StringBuffer AS_Levels_div = new StringBuffer();
        StringBuffer AS_Levels_Txt = new StringBuffer();
        
        // Update the script.
        AS_Script.append( "am.addFolder(new Folder("+ AL_Folder.mFolderId +",\""+ AL_Folder.mFolderName +"\","+ AL_Folder.mParentFolderId + ( AL_Folder.mGlobal ? ",true" : ",false" ) +"));\r\n" );
        
        // Add the tree spacers.
        for ( int i=0; i<AI_Lvl; i++ )
        {
            AS_Levels_div.append( "<img src=\"<SUB REVISIONPREFIX>com/other/plus_black.gif\" style=\"visibility:hidden;\"> " );
            AS_Levels_Txt.append( "       " );
        }
        
        AI_Count++;
        
        if( !AZ_Email && AI_Request.mCurrent.get("cloneBugSetup") == null && AI_Request.mCurrent.get("VAB_INDEX") == null )
        {
            AS_div.append( "<input name=folderId"+ AI_Count +" type=hidden value=\""+ AL_Folder.mFolderId +"\">\r\n" );
        }
        else
        {
            AS_div.append( "<tr><td style=\"vertical-align:top;white-space:nowrap;\">" );
        }
        
        // Build a list of the files in this folder for the click operation.
        Vector AL_FileList = AL_Folder.getAttachmentList();
                   
        //  Add this tree.
        AS_div.append( "<div id=\"attachFolder"+ AI_Count +"\" " );
        
        if( AI_Request.mCurrent.get("cloneBugSetup") == null )
            AS_div.append( "onClick=\"selectFolder("+ AI_Count +",[" );
        
        if( AI_Request.mCurrent.get("cloneBugSetup") == null )
        {
            for ( int i=0; i<AL_FileList.size(); i++ )
            {
                AS_div.append( (Long)ALh_Attach.get( (AttachmentDescriptor)AL_FileList.get(i) ) );
                
                if ( i < AL_FileList.size() - 1 )
                {
                    AS_div.append( "," );
                }
            }
            AS_div.append( "]);\" " );
        }
        
        AS_div.append( "style=\"padding:0px 8px 0px 8px;cursor:pointer;position:relative;\">" );
        
        AS_div.append( AS_Levels_div );
        AS_Txt.append( AS_Levels_Txt );
        
        //  In the interactive view, show the toggle icon.
        if( !AZ_Email && AI_Request.mCurrent.get("cloneBugSetup") == null && AI_Request.mCurrent.get("VAB_INDEX") == null )
        {
            String AS_Class = "";
            
            // If there are no descendent items, hide the toggle icon.
            if ( AL_ChildVector.size() == 0 && AL_FileList.size() == 0 )
            {
                AS_Class = " style=\"visibility:hidden\"";
            }
            AS_div.append( "<img name=toggleFolder"+ AI_Count +"_IMG" +" src=\"<SUB REVISIONPREFIX>com/other/" );
            
            if ( AI_Lvl == 0 )
            {
                AS_div.append( "minus_black.gif" );
            }
            else
            {
                AS_div.append( "plus_black.gif" );
            }
            AS_div.append( "\" onClick=\"toggleInnerSection('"+ "toggleFolder"+ AI_Count +"');\"" + AS_Class + "> " );
        }
        
        //  Add the folder icon.
        AS_div.append( "<img src=\"" );
        if( AZ_Email && !AZ_Anon )
            AS_div.append( "cid:folder.gif" );
        else
            AS_div.append( "<SUB REVISIONPREFIX>com/other/folder.gif" );
        AS_div.append( "\"> "+ AL_Folder.mFolderName );
        
        AS_Txt.append( "[FLDR] "+ AL_Folder.mFolderName +"\n" );
        
        //  Add the additional controls if modify is enabled.
        if ( AZ_Modify && AI_Request.mCurrent.get("cloneBugSetup") == null )
        {
            AS_div.append( "<div style=\"display:inline;text-align:right;position:absolute;top:0pt;right:0pt;\" onmouseover=\"showEditFolderMenu("+ AI_Count +");\" onmouseout=\"hideEditFolder("+ AI_Count +");\">" );
            
            //  Add the edit label.
            AS_div.append( "Edit</div>\r\n" );
        }
        AS_div.append( "</div>" );
    
        if( !AZ_Email && AI_Request.mCurrent.get("cloneBugSetup") == null && AI_Request.mCurrent.get("VAB_INDEX") == null )
        {
            //  Open the inner div holding the folder's contents.
            AS_div.append( "<div id=toggleFolder"+ AI_Count +"_INNER style=\"display:" );
            if ( AI_Lvl == 0 )
            {
                AS_div.append( "block" );
            }
            else
            {
                AS_div.append( "none" );
            }
            AS_div.append( "\">" );
        }
        else
            AS_div.append( "</td><td colspan=5></td></tr>\r\n" );

        AS_Hidden.append( "<input name=editedFolder"+ AI_Count +" type=hidden value=\"\">" );
        AS_Hidden.append( "<input name=deletedFolder"+ AI_Count +" type=hidden value=\"\">" );

        // Update each of the inner objects.
        for( int i=0; i<AL_ChildVector.size(); i++ )
        {
            AI_Count = getFolderTableHtml( AI_Request, AD_FileVector, ALh_Attach, AX_Attach, AS_Formatter, AZ_Modify, AZ_Anon, AS_div, AS_Txt,
                                    AS_Table, AS_Hidden, AS_Script, ALA_RootFolder, (AttachmentFolder)AL_ChildVector.get(i), AI_Count, AI_Lvl+1, AZ_Email );
        }

        // Output the files in the current folder.
        getAttachTableHtml( AI_Request, AL_Folder.getAttachmentList(), ALh_Attach, AX_Attach, AS_Formatter, AZ_Modify, AZ_Anon, AS_div, AS_Txt,
                                    AS_Table, AS_Hidden, AS_Script, ALA_RootFolder, AL_Folder, AI_Lvl+1, AZ_Email );
        
        if( !AZ_Email && AI_Request.mCurrent.get("cloneBugSetup") == null && AI_Request.mCurrent.get("VAB_INDEX") == null )
            AS_div.append( "</div>\r\n");
        
        return AI_Count;
    }
    
    // Method to get the folder move menu.
    public static String getFolderMoveHtml( AttachmentFolder AL_RootFolder, AttachmentFolder AL_Selected, String AS_Field, int AI_Lvl, boolean AZ_Real )
    {
        StringBuffer AS_Table = new StringBuffer();
        String AS_Separator = "";
        
        //  If this is the root, add a drop down container.
        if ( AI_Lvl == 0 && AS_Field != "" )
        {
            AS_Table.append( "<select class=formInput name=\""+ AS_Field +"\">" );
        }
        
        // Add spaces for the current level.
        for ( int i=0; i<AI_Lvl; i++ )
        {
            AS_Separator = AS_Separator.concat( "&nbsp;&nbsp;" );
        }
        
        // Add the current item.
        if ( AL_RootFolder != AL_Selected || AZ_Real )
        {
            AS_Table.append( "<option value=\""+ AL_RootFolder.mFolderId +"\"" );
            
            if ( ( !AZ_Real && AL_Selected.mParentFolderId > 0 && AL_Selected.mParentFolderId == AL_RootFolder.mFolderId )
                    || ( AL_Selected.mParentFolderId <= 0 && AL_RootFolder.mFolderId <= 0 )
                    || ( AZ_Real && AL_Selected == AL_RootFolder ) )
            {
                AS_Table.append( " selected" );
            }
            
            AS_Table.append( ">"+ AS_Separator + AL_RootFolder.mFolderName );
        
            // Add each of the inner items.
            // Sort the list of child objects.
            SortedEnumeration AL_Children = new SortedEnumeration( AL_RootFolder.getFolderList().elements(), new FolderSortComparator( null ) );
            Vector AL_ChildVector = AL_Children.getAsVector();
            for ( int i=0; i<AL_ChildVector.size(); i++ )
            {
                AS_Table.append( getFolderMoveHtml( (AttachmentFolder)AL_ChildVector.get(i), AL_Selected, "", AI_Lvl+1, AZ_Real ) );
            }
        }
        
        //  If this is the root, close the drop down container.
        if ( AI_Lvl == 0 && AS_Field != "" )
        {
            AS_Table.append( "</select>" );
        }

        //  Return the result.
        return AS_Table.toString();
    }
    
    public static int getAttachTableHtml( Request AI_Request, Vector AD_FileVector,
                                   Hashtable ALh_Attach, AttachmentManager AX_Attach,
                                   SimpleDateFormat AS_Formatter, boolean AZ_Modify,
                                   boolean AZ_Anon, StringBuffer AS_div,
                                   StringBuffer AS_Txt, StringBuffer AS_Table,
                                   StringBuffer AS_Hidden, StringBuffer AS_Script,
                                   AttachmentFolder ALA_RootFolder, AttachmentFolder ALA_Folder,
                                   int AI_Lvl, boolean AZ_Email )
    {
        int AI_ReturnValue = 1;

        // Sort the list of attachments.
        SortedEnumeration AL_Attach = new SortedEnumeration( AD_FileVector.elements(), new AttachmentNumberComparer( AX_Attach ) );
        AD_FileVector = AL_Attach.getAsVector();
        
        StringBuffer AS_Levels_div = new StringBuffer();
        StringBuffer AS_Levels_Txt = new StringBuffer();
        
        // Add the tree spacers.
        for ( int i=0; i<AI_Lvl; i++ )
        {
            AS_Levels_div.append( "<img src=\"<SUB REVISIONPREFIX>com/other/plus_black.gif\" style=\"visibility:hidden;\"> " );
            AS_Levels_Txt.append( "       " );
        }
        
        if ( AD_FileVector.size() > 0 )
        {
            // A value of 1 means the column is hidden.
            int AI_ShowComment = 0;
            int AI_ShowVersion = 0;
            
            Properties AL_Properties = ContextManager.getGlobalProperties( AI_Request );
            
            if( AL_Properties.getProperty( "attachmentHideComment" ) != null && !"".equals( AL_Properties.getProperty( "attachmentHideComment" ) ) && !"0".equals( AL_Properties.getProperty( "attachmentHideComment" ) ) )
            {
                AI_ShowComment = 1;
            }
            if( AL_Properties.getProperty( "attachmentHideVersion" ) != null && !"".equals( AL_Properties.getProperty( "attachmentHideVersion" ) ) && !"0".equals( AL_Properties.getProperty( "attachmentHideVersion" ) ) )
            {
                AI_ShowVersion = 1;
            }
            
            //  Add this level's attachments.
            for ( int j=AD_FileVector.size()-1; j>=0; j-- )
            {
                AttachmentDescriptor AD_File = (AttachmentDescriptor) AD_FileVector.get( j );
                
                //  If this file has a name...
                if ( AD_File.mOriginalFilename.length() != 0 )
                {
                    Long AI_File = (Long)ALh_Attach.get( AD_File );
                    
                    if( AZ_Email || AI_Request.mCurrent.get("cloneBugSetup") != null || AI_Request.mCurrent.get("VAB_INDEX") != null )
                        AS_div.append( "<tr><td style=\"vertical-align:top;white-space:nowrap;\">" );
                    
                    String AS_Comment = new String( AD_File.mComment );
                    AS_Comment = AS_Comment.replaceAll( "\"", "" );
                    
                    //  Add the new file div.
                    AS_div.append( "<div id=\"attachFile"+ AI_File + "\" " );
                    
                    if( AI_Request.mCurrent.get("cloneBugSetup") == null )
                        AS_div.append( "onClick=\"selectFile("+ AI_File +");\" " );
                    
                    AS_div.append( "style=\"padding:0px 8px 0px 8px;cursor:pointer;" );
                    
                    if( !AZ_Email && AI_Request.mCurrent.get("cloneBugSetup") == null && AI_Request.mCurrent.get("VAB_INDEX") == null )
                        AS_div.append( "display:none;" );
                    
                    AS_div.append( "\">" );
                    
                    AS_div.append( AS_Levels_div );
                    
                    String AS_Image;
                    
                    if( AZ_Email && !AZ_Anon )
                        AS_Image = "cid:text.gif";
                    else
                        AS_Image = "<SUB REVISIONPREFIX>com/other/text.gif";
                    
                    String AS_Page = AX_Attach.getViewAttachmentPage();
                    if ( AZ_Anon )
                        AS_Page = "com.other.AnonViewAttach";
                    
                    if( !AZ_Email && AI_Request.mCurrent.get("cloneBugSetup") == null && AI_Request.mCurrent.get("VAB_INDEX") == null )
                        //  Add a hidden placeholder icon.
                        AS_div.append( "<img src=\""+ AS_Image + "\" style=\"visibility:hidden\"> " );
                    else
                        //  Add the new file attachment link.
                        AS_div.append( "<a href=\"<SUB SHORTURL>?page=" + AS_Page + "&CONTEXT=" + AX_Attach.getContextId() + "&attachment=" + AD_File.mAttachmentFilename + "<SUB SESSION><SUB RANDOM>\" style=\"{color:black;font-weight:normal;text-decoration:none}\">" );
                    
                    //  Add the new file icon/name.
                    AS_div.append( "<img src=\""+ AS_Image + "\" alt=\"" + AS_Comment + "\" title=\"" + AS_Comment + "\" border=0> " + AD_File.mOriginalFilename );
                    
                    if( AZ_Email || AI_Request.mCurrent.get("cloneBugSetup") != null || AI_Request.mCurrent.get("VAB_INDEX") != null )
                        AS_div.append( "</a>" );
                    
                    AS_div.append( "</div>" );
                    
                    AS_Txt.append( AS_Levels_Txt + "[FILE] "+ AD_File.mOriginalFilename );
                    if( AI_ShowComment == 0 && AD_File.mComment != null && AD_File.mComment.length() > 0 )
                        AS_Txt.append( " : "+ AD_File.mComment );
                    if( AI_ShowVersion == 0 && AD_File.mVersion != null && AD_File.mVersion.length() > 0 )
                        AS_Txt.append( " ("+ AD_File.mVersion +")" );
                    
                    AS_Txt.append( "\n" );
                    
                    AS_Table.append( "<tr id=showAttachFile"+ AI_File + " style=\"" );
                    if( !AZ_Email && AI_Request.mCurrent.get("cloneBugSetup") == null && AI_Request.mCurrent.get("VAB_INDEX") == null )
                        AS_Table.append( "display:none;" );
                    AS_Table.append( "cursor:pointer;\" onClick=\"selectAttach("+ AI_File +");\">" );
                    
                    //  Add the new file attachment link.
                    AS_Table.append( "<td valign=top>" );
                    if( AZ_Email || AI_Request.mCurrent.get("cloneBugSetup") != null || AI_Request.mCurrent.get("VAB_INDEX") != null )
                        AS_Table.append( "<a href=\"<SUB SHORTURL>?page=" + AX_Attach.getViewAttachmentPage() + "&CONTEXT=" + AX_Attach.getContextId() + "&attachment=" + AD_File.mAttachmentFilename + "<SUB SESSION><SUB RANDOM>\" style=\"{color:black;font-weight:normal;text-decoration:none}\">" );
                    
                    if( AI_ShowComment == 0 )
                        AS_Table.append( "<img src=\"com/other/comment.gif\" alt=\"" + AS_Comment + "\" title=\"" + AS_Comment + "\" border=0 onclick=\"showComment(event,"+ AI_File +");\"> " );
                    
                    //  Add the new file icon/name.
                    AS_Table.append( "<img src=\""+ AS_Image + "\" alt=\"" + AS_Comment + "\" title=\"" + AS_Comment + "\" border=0>" + AD_File.mOriginalFilename );
                    
                    if( AZ_Email || AI_Request.mCurrent.get("cloneBugSetup") != null || AI_Request.mCurrent.get("VAB_INDEX") != null )
                        AS_Table.append( "</a>\r\n" );
                    
                    //  Add the new file size.
                    AS_Table.append( "</td><td>" );
                    String AS_Size = "?KB";
                    long AL_Size = AD_File.getFileSize();
                    if ( AL_Size > 0 )
                    {
                        if ( AL_Size < 1024 )
                        {
                            AS_Size = ""+ AL_Size + "B";
                        }
                        else
                        {
                            AS_Size = ""+ ( AL_Size / 1024 ) + "KB";
                        }
                    }
                    AS_Table.append( AS_Size + "</td>" );

                    // Add the new file version.
                    if( AI_ShowVersion == 0 )
                        AS_Table.append( "<td>"+ AD_File.mVersion +"</td>" );
                    
                    //  Add the user who added it.
                    AS_Table.append( "<td>"+ AD_File.mCreatedBy +"</td>" );
                    
                    //  Add the date it was added.
                    AS_Table.append( "<td>" );
                    String AS_Date = "Unknown";
                    if ( AD_File.mAttachmentDate != null )
                    {
                        AS_Date = AS_Formatter.format( AD_File.mAttachmentDate );
                    }
                    AS_Table.append( AS_Date + "</td>" );
                    
                    AS_Table.append( "</tr>\r\n" );
                        
                    //  In the email or clone view, add the detail cells.
                    if( AZ_Email || AI_Request.mCurrent.get("cloneBugSetup") != null || AI_Request.mCurrent.get("VAB_INDEX") != null )
                    {
                        AS_div.append( "</td>" );

                        if( AI_Request.mCurrent.get("cloneBugSetup") != null )
                        {
                            AS_div.append( "<td style=\"vertical-align:bottom;\"><input name=cloneAttachment"+ AI_File +" type=checkbox value=\""+ AD_File.mAttachmentFilename +"\"></td>" );
                            if( AI_ShowComment == 0 )
                                AS_div.append( "<td style=\"vertical-align:bottom;\"><input name=cloneAttComment"+ AI_File +" type=textfield value=\""+ AS_Comment +"\"></td>" );
                        }
                        else
                        {
                            if( AI_ShowComment == 0 )
                                AS_div.append( "<td style=\"vertical-align:bottom;\">"+ AS_Comment + "</td>" );
                        }
                        AS_div.append( "<td style=\"vertical-align:bottom;\">"+ AS_Size + "</td>" );
                        
                        // Add the new file version.
                        if( AI_ShowVersion == 0 )
                            AS_div.append( "<td style=\"vertical-align:bottom;\">"+ AD_File.mVersion +"</td>" );

                        //  Add the user who added it.
                        AS_div.append( "<td style=\"vertical-align:bottom;\">"+ AD_File.mCreatedBy +"</td>" );

                        //  Add the date it was added.
                        AS_div.append( "<td style=\"vertical-align:bottom;\">"+ AS_Date + "</td></tr>\r\n" );
                    }
                }
            }
            
            getAttachShowTable( AI_Request, AD_FileVector, ALh_Attach, AX_Attach, AS_Formatter, AZ_Modify, AZ_Anon, AS_Hidden, AS_Script, AS_Txt, ALA_RootFolder, ALA_Folder );
        }

        return AI_ReturnValue;
    }
}
