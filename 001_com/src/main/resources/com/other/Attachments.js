// Functions that the attachment tables call (ModifyBug.getAttachTable on NewBug, ModifyBug and
// ViewBug): the folder tree, the details of one file, and the hidden fields that SubmitBug reads
// for edited, deleted and swapped attachments and for new, renamed, deleted and global folders.
function Folder(id, name, parentId, global) {
  this.id = id; this.name = name; this.parentId = parentId; this.global = global;
}

function Attachment(id, folderId, name, size, url, comment, version, createdBy, date) {
  this.id = id; this.folderId = folderId; this.name = name; this.size = size; this.url = url;
  this.comment = comment; this.version = version; this.createdBy = createdBy; this.date = date;
  this.versions = [];
}
Attachment.prototype.addVersion = function(v) { this.versions.push(v); };

function AttachmentVersion(versionId, id, size, url, comment, version, createdBy, date) {
  this.versionId = versionId; this.id = id; this.size = size; this.url = url;
  this.comment = comment; this.version = version; this.createdBy = createdBy; this.date = date;
}

// The folders are added in the order of the tree, so folder n of the page is folders[n-1].
function AttachmentManager() {
  this.folders = []; this.attachments = [];
  this.attachmentsEditable = false; this.foldersEditable = false; this.globalEditable = false;
}
AttachmentManager.prototype.setAttachmentsEditable = function(b) { this.attachmentsEditable = b; };
AttachmentManager.prototype.setFoldersEditable = function(b) { this.foldersEditable = b; };
AttachmentManager.prototype.setGlobalEditable = function(b) { this.globalEditable = b; };
AttachmentManager.prototype.setHideComments = function(b) { this.hideComments = b; };
AttachmentManager.prototype.setHideVersion = function(b) { this.hideVersion = b; };
AttachmentManager.prototype.addFolder = function(f) { this.folders.push(f); };
AttachmentManager.prototype.addAttachment = function(a) { this.attachments.push(a); };
AttachmentManager.prototype.refreshHtml = function() {
  var global = document.getElementById('EditFolderGlobal');
  if (global) global.style.display = this.globalEditable ? '' : 'none';
};

var selectedFolder = 0, selectedAttach = 0;

function attachElement(id) { return document.getElementById(id); }
function attachField(name) { return document.getElementsByName(name)[0]; }
function attachShow(id, display) { var e = attachElement(id); if (e) e.style.display = display; }

// A hidden field of the form, made when the page has none under that name.
function attachSet(name, value) {
  var f = attachField(name);
  if (!f) {
    f = document.createElement('input');
    f.type = 'hidden'; f.name = name;
    attachField('numFolder').parentNode.appendChild(f);
  }
  f.value = value;
}

function eachWithPrefix(tag, prefix, fn) {
  var list = document.getElementsByTagName(tag);
  for (var i = 0; i < list.length; i++)
    if (list[i].id && list[i].id.indexOf(prefix) == 0) fn(list[i]);
}

function selectFolder(n, files) {
  if (attachElement('attachFolder' + selectedFolder)) attachElement('attachFolder' + selectedFolder).style.fontWeight = 'normal';
  selectedFolder = n;
  attachElement('attachFolder' + n).style.fontWeight = 'bold';
  eachWithPrefix('tr', 'showAttachFile', function(e) { e.style.display = 'none'; });
  for (var i = 0; i < files.length; i++) attachShow('showAttachFile' + files[i], '');
  attachShow('attachFolderEmpty', files.length == 0 ? '' : 'none');
  eachWithPrefix('table', 'rowAttach', function(e) { e.style.display = 'none'; });
}

function selectAttach(id) {
  if (attachElement('showAttachFile' + selectedAttach)) attachElement('showAttachFile' + selectedAttach).style.fontWeight = 'normal';
  selectedAttach = id;
  if (attachElement('showAttachFile' + id)) attachElement('showAttachFile' + id).style.fontWeight = 'bold';
  eachWithPrefix('table', 'rowAttach', function(e) { e.style.display = 'none'; });
  attachShow('rowAttach' + id, '');
}

function selectFile(id) { selectAttach(id); }

function showComment(event, id) {
  var target = event.target || event.srcElement;
  if (target.title) alert(target.title);
}

function showAttachInFolder() {
  eachWithPrefix('div', 'attachFile', function(e) { e.style.display = 'block'; });
  attachShow('showAttachImg', 'none'); attachShow('hideAttachImg', '');
}

function hideAttachInFolder() {
  eachWithPrefix('div', 'attachFile', function(e) { e.style.display = 'none'; });
  attachShow('hideAttachImg', 'none'); attachShow('showAttachImg', '');
}

// The folder menu hangs below the folder whose "Edit" the mouse is over; it closes a moment
// after the mouse leaves, so that the mouse can move from "Edit" onto it.
var hideMenuTimer = null;
function showEditFolderMenu(n) {
  if (!am.foldersEditable || !n) return;
  clearTimeout(hideMenuTimer);
  var menu = attachElement('attachFolderEditMenu'), folder = attachElement('attachFolder' + n);
  if (menu.parentNode != folder) folder.appendChild(menu);
  menu.folderId = n;
  menu.style.top = folder.offsetHeight + 'px'; menu.style.right = '0px';
  menu.style.display = 'block';
}

function hideEditFolder(n) { hideMenuTimer = setTimeout(function() { attachShow('attachFolderEditMenu', 'none'); }, 300); }

function rollOn(event, id) { attachElement(id).style.backgroundColor = '#dde6f0'; }
function rollOffAll(id) { attachElement(id).style.backgroundColor = ''; }

function menuText(id) { var e = attachElement(id); return e.textContent || e.innerText; }

// A new folder gets a number above those of the page; SubmitBug puts the saved folder's id in its
// place wherever an upload or a move names it.
function createSubFolder() {
  var n = attachElement('attachFolderEditMenu').folderId, parent = am.folders[n - 1];
  var name = prompt(menuText('editFolderCreate'), '');
  if (!name) return;
  var count = attachField('numFolder'), k = parseInt(count.value) + 1, id = 1000000000 + k;
  count.value = k;
  attachSet('folderId' + k, id); attachSet('editedFolder' + k, '1'); attachSet('deletedFolder' + k, '');
  attachSet('newFolderParent' + k, parent.id); attachSet('nameFolder' + k, name); attachSet('globalFolder' + k, '0');
  am.addFolder(new Folder(id, name, parent.id, false));
  var div = document.createElement('div');
  div.id = 'attachFolder' + k; div.style.padding = '0px 8px 0px 24px';
  div.appendChild(document.createTextNode(name));
  div.onclick = function() { selectFolder(k, []); };
  var inner = attachElement('toggleFolder' + n + '_INNER');
  inner.insertBefore(div, inner.firstChild); inner.style.display = 'block';
  var selects = document.getElementsByTagName('select');
  for (var i = 0; i < selects.length; i++)
    if (/^(uploadfolder|moveAttach)/.test(selects[i].name)) selects[i].options[selects[i].options.length] = new Option(name, id);
}

// An edited folder sends its name and its sharing; the root folder (1) keeps both.
function editFolder(n, name, global) {
  attachSet('editedFolder' + n, '1'); attachSet('nameFolder' + n, name); attachSet('globalFolder' + n, global ? '1' : '0');
}

function renameFolder() {
  var n = attachElement('attachFolderEditMenu').folderId, folder = am.folders[n - 1];
  if (n == 1) return;
  var name = prompt(menuText('editFolderRename'), folder.name);
  if (!name) return;
  editFolder(n, name, folder.global);
  var label = attachElement('attachFolder' + n).childNodes;
  for (var i = 0; i < label.length; i++)
    if (label[i].nodeType == 3 && label[i].nodeValue.indexOf(folder.name) >= 0) label[i].nodeValue = ' ' + name;
  folder.name = name;
}

function deleteFolder() {
  var n = attachElement('attachFolderEditMenu').folderId;
  if (n == 1) return;
  hideEditFolder(n);
  attachSet('deletedFolder' + n, '1');
  attachShow('attachFolder' + n, 'none'); attachShow('toggleFolder' + n + '_INNER', 'none');
}

function globalFolder() {
  var n = attachElement('attachFolderEditMenu').folderId, folder = am.folders[n - 1];
  if (n == 1) return;
  folder.global = !folder.global;
  editFolder(n, folder.name, folder.global);
  attachElement('attachFolder' + n).style.fontStyle = folder.global ? 'italic' : 'normal';
}

function editAttach(id) {
  attachShow('showAttachTable' + id, 'none'); attachShow('editAttachTable' + id, 'block');
  attachField('editedAttach' + id).value = '1';
  attachShow('editAttachLink' + id, 'none'); attachShow('deleteAttachLink' + id, 'inline');
}

function deleteAttach(id) {
  attachField('deletedAttach' + id).value = '1';
  attachShow('deleteAttachLink' + id, 'none'); attachShow('restoreAttachLink' + id, 'inline');
  if (attachElement('showAttachFile' + id)) attachElement('showAttachFile' + id).style.textDecoration = 'line-through';
}

function restoreAttach(id) {
  attachField('deletedAttach' + id).value = '';
  attachShow('restoreAttachLink' + id, 'none'); attachShow('deleteAttachLink' + id, 'inline');
  if (attachElement('showAttachFile' + id)) attachElement('showAttachFile' + id).style.textDecoration = '';
}

function swapVersion(id, count, file) {
  attachField('swappedAttach' + id).value = file;
  eachWithPrefix('div', 'swapVersionLink' + id + '_', function(e) { e.style.fontWeight = 'normal'; });
  attachElement('swapVersionLink' + id + '_' + count).style.fontWeight = 'bold';
}

function deleteVersion(id, count, file) {
  attachField('deletedVersion' + id).value += ' ' + file;
  attachShow('deleteVersionLink' + id + '_' + count, 'none'); attachShow('restoreVersionLink' + id + '_' + count, 'inline');
}

function restoreVersion(id, count, file) {
  var field = attachField('deletedVersion' + id);
  field.value = field.value.replace(' ' + file, '');
  attachShow('restoreVersionLink' + id + '_' + count, 'none'); attachShow('deleteVersionLink' + id + '_' + count, 'inline');
}
