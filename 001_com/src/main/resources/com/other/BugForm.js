// Functions that the markup of the issue pages calls (NewBug, ModifyBug, ViewBug, BulkModifyBug,
// EditHistoryEntry). Texts come from variables that the page sets through its strings.
var helperArray = [];
var FieldVal = new Array();
var FieldLabel = new Array();
var onLoadDefaultsDone = false;
var submitted = false;

// A save with an empty mandatory field (mandFields, set by the page) names the fields and stays
// on the form; a second press of a save button is ignored.
function controlSubmits(button) {
  var missing = '';
  for (var i = 0; typeof mandFields != 'undefined' && i < mandFields.length; i++) {
    var field = button.form.elements[mandFields[i]];
    if (field && (field.value == '' || field.value == mandatorySelectText)) missing += '\n' + mandFieldLabels[i];
  }
  if (missing.length > 0) {
    alert(mandatoryMessage + ':' + missing);
    return false;
  }
  if (submitted) return false;
  submitted = true;
  return true;
}

function synchronizeSuppress(box) {
  var names = ['suppress', 'bottomSuppress'];
  for (var i = 0; i < names.length; i++) {
    var other = document.getElementById(names[i]);
    if (other) other.checked = box.checked;
  }
}

function archiveWarning() {
  return confirm(archiveWarningText);
}

function hideInit() {
}

// Field hierarchies: the choices of a child list follow the value of its parent list.
function changeField(parent) {
  var children = FieldVal[parent.name];
  if (!children || !parent.form) return;
  for (var i = 0; i < children.length; i++) {
    var child = parent.form.elements[children[i]];
    var key = parent.name + '~' + parent.value + '~' + children[i];
    if (!child || !child.options || !FieldVal[key]) continue;
    var old = child.value;
    child.options.length = 0;
    for (var j = 0; j < FieldVal[key].length; j++) {
      child.options[j] = new Option(FieldLabel[key][j], FieldVal[key][j]);
      if (FieldVal[key][j] == old) child.selectedIndex = j;
    }
  }
}

function toggleInnerSection(id) {
  var inner = document.getElementById(id + '_INNER');
  if (inner) inner.style.display = (inner.style.display == 'none') ? 'block' : 'none';
}

function unSelectSubTab(id) {
  var tab = document.getElementById(id + '_SUBTAB');
  var body = document.getElementById(id);
  if (tab) tab.className = 'subTabUnselected';
  if (body) body.style.display = 'none';
}

function selectSubTab(id) {
  if (typeof unselectAllSubTabs == 'function') unselectAllSubTabs();
  var tab = document.getElementById(id + '_SUBTAB');
  var body = document.getElementById(id);
  if (tab) tab.className = 'subTabSelected';
  if (body) body.style.display = 'block';
}

// Notify list: the helper list offers users and groups; the chosen ones go into the text area.
function expColNotify(expand, suffix) {
  var select = document.getElementById('notifySelect' + suffix);
  if (select) select.size = expand ? 10 : 3;
}

function addNotify(suffix) {
  var form = document.getElementById('notifySelect' + suffix).form;
  var list = form.elements['mNotifyList' + suffix];
  var select = form.elements['notifySelect' + suffix];
  var operation = form.elements['notifyOperation' + suffix];
  if (operation && operation.value == 'notifyClear') {
    list.value = '';
    return;
  }
  var prefix = (operation && operation.value == 'notifyOnce') ? '+' : '';
  for (var i = 0; i < select.options.length; i++) {
    if (select.options[i].selected && (',' + list.value + ',').indexOf(',' + prefix + select.options[i].value + ',') < 0) {
      list.value = list.value.length > 0 ? list.value + ',' + prefix + select.options[i].value : prefix + select.options[i].value;
    }
  }
}

// Shows the options of a helper list that hold the search text; the first call keeps all options.
function updateMenu(suffix, select, helper, search, emptyDiv) {
  if (!select) return;
  if (helper.length == 0) {
    for (var i = 0; i < select.options.length; i++) helper[i] = [select.options[i].text, select.options[i].value];
  }
  var text = search ? search.value.toLowerCase() : '';
  var filter = select.form ? select.form.elements['notifyFilter' + suffix] : null;
  var groups = (typeof window['notifyGroupArray' + suffix] != 'undefined') ? window['notifyGroupArray' + suffix] : [];
  select.options.length = 0;
  for (var j = 0; j < helper.length; j++) {
    var isGroup = false;
    for (var g = 0; g < groups.length; g++) if (groups[g] == helper[j][1]) isGroup = true;
    if (filter && ((filter.value == 'showGroups' && !isGroup) || (filter.value == 'showUsers' && isGroup))) continue;
    if (helper[j][0].toLowerCase().indexOf(text) >= 0) select.options[select.options.length] = new Option(helper[j][0], helper[j][1]);
  }
  if (emptyDiv) emptyDiv.style.display = (select.options.length == 0) ? 'block' : 'none';
}

// Attachments: shows the next hidden upload row.
function addPrompt(promptNo) {
  var extra = (promptNo == undefined) ? '' : promptNo + '_';
  for (var i = 1; document.getElementById('prompt' + extra + i); i++) {
    var row = document.getElementById('prompt' + extra + i);
    if (row.style.display == 'none') {
      var ids = ['attachSep', 'prompt', 'attachAdvanced'];
      for (var j = 0; j < ids.length; j++) {
        var r = document.getElementById(ids[j] + extra + i);
        if (r) r.style.display = '';
      }
      var last = document.getElementById('uploadImage' + extra + (i - 1));
      if (last) last.style.visibility = 'hidden';
      return;
    }
  }
}

function resizeTA(event, area) {
  var lines = area.value.split('\n').length + 1;
  area.rows = Math.max(5, Math.min(lines, 40));
}

function expColTA(event, id) {
  var area = document.getElementById(id);
  if (area) area.rows = (area.rows > 5) ? 5 : 20;
}

function initTA(id) {
}

function checkDate(event, field) {
  return true;
}

// Calendar button: fills the date field, named with its form ('entry_form.mRequestedDueDate'), with
// today's date in the format; an empty format writes the default input format MM/dd/yyyy.
function cal_show(event, field, format) {
  var dot = field.indexOf('.');
  var input = document.forms[field.substring(0, dot)].elements[field.substring(dot + 1)];
  var d = new Date(), m = d.getMonth() + 1, day = d.getDate();
  var parts = { yyyy: d.getFullYear(), yy: ('' + d.getFullYear()).substring(2), MM: (m < 10 ? '0' : '') + m, M: m,
    dd: (day < 10 ? '0' : '') + day, d: day };
  input.value = (format || 'MM/dd/yyyy').replace(/yyyy|yy|MM|M|dd|d/g, function(t) { return parts[t]; });
}

// History table
function changeHistory() {
  document.history_form.submit();
}

function toggleHistoryCheckbox(entry) {
  var field = document.getElementById('checkedHistoryCheckboxes');
  if (!field) return;
  var list = (' ' + field.value + ' ').replace(' ' + entry + ' ', ' ');
  if (document.getElementById('historyCheck' + entry).checked) list = list + entry;
  field.value = list.replace(/^\s+|\s+$/g, '').replace(/\s+/g, ' ');
}

function addStateInfo(link) {
  return true;
}

// Clone: the children that are cloned with the issue
function setChildChecks(value) {
  var boxes = document.getElementsByTagName('input');
  for (var i = 0; i < boxes.length; i++) if (boxes[i].type == 'checkbox' && boxes[i].name.indexOf('cloneChild') == 0) boxes[i].checked = value;
  return false;
}
function selectAllChildren() { return setChildChecks(true); }
function clearAllChildren() { return setChildChecks(false); }

// Who is viewing or editing (AjaxWhoWhat.js) and other notes shown above the form
function showErrorMessage(message) {
  var div = document.getElementById('ajaxMessage');
  if (div) {
    div.innerHTML = message;
    div.style.display = 'block';
  }
}

// Posts name/value pairs with the page's session and evaluates the script that comes back.
function ajaxCall(params) {
  var http = new XMLHttpRequest();
  var body = 'sessionId=' + encodeURIComponent(document.getElementsByName('sessionId')[0].value) +
    '&CONTEXT=' + encodeURIComponent(document.getElementsByName('CONTEXT')[0].value);
  for (var name in params) body += '&' + name + '=' + encodeURIComponent(params[name]);
  http.onreadystatechange = function() {
    if (http.readyState == 4 && http.status == 200) eval(http.responseText);
  };
  http.open('POST', '/', true);
  http.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
  http.send(body);
}

// Parent picker of a field that links issues of another track (PickParent)
function pickParent(id) {
  document.getElementById(id).style.display = 'block';
}

function closePicker(id) {
  document.getElementById(id).style.display = 'none';
}

function selectParent(select, pickerId, displayId, fieldName) {
  var ids = [];
  for (var i = 0; i < select.options.length; i++) if (select.options[i].selected && select.options[i].value != '') ids[ids.length] = select.options[i].value;
  select.form.elements[fieldName].value = ids.join(' ');
  closePicker(pickerId);
  ajaxCall({page: 'com.other.PickParent', selected: ids.join(' '), displayDiv: displayId});
}

function setParentDisplay(id, html, visible) {
  var div = document.getElementById('displayParent' + id);
  div.innerHTML = html;
  div.style.display = visible ? 'block' : 'none';
}

function removeParent(id, bugId) {
  var field = document.getElementsByName('field' + id)[0];
  var ids = (' ' + field.value + ' ').replace(' ' + bugId + ' ', ' ').replace(/^\s+|\s+$/g, '');
  field.value = ids;
  ajaxCall({page: 'com.other.PickParent', selected: ids, displayDiv: 'displayParent' + id});
}

// The table fields of selroria.custom: each row is <prefix>Row<n> (hidden until added), its inputs
// <prefix>Row<n>Cell<m>; <prefix>RowCount and <prefix>RowMax hold the rows shown and the most allowed.
function addCustomRow(prefix) {
  var count = document.getElementById(prefix + 'RowCount');
  var n = parseInt(count.value) + 1;
  var row = document.getElementById(prefix + 'Row' + n);
  if (!row || n > parseInt(document.getElementById(prefix + 'RowMax').value)) return;
  row.style.display = '';
  count.value = n;
  if (!document.getElementById(prefix + 'Row' + (n + 1))) document.getElementById(prefix + 'AddImage').style.display = 'none';
}

function clearCustomRow(prefix, cells, row) {
  for (var j = 1; j <= cells; j++) {
    var input = document.getElementById(prefix + 'Row' + row + 'Cell' + j);
    if (input) input.value = '';
  }
}

// The sectioned rows: the prefix is <inputs prefix>__<issue id>
function bill139AddCustomRow(prefix) {
  addCustomRow(prefix);
}

function bill139ClearCustomRow(prefix, cells, row) {
  clearCustomRow(prefix.substring(0, prefix.indexOf('__')), cells, row);
}

function toggleBill139InnerSection(id) {
  toggleInnerSection(id);
  var img = document.getElementById(id + '_toggle');
  if (img) img.src = img.src.indexOf('minus') >= 0 ? img.src.replace('minus', 'plus') : img.src.replace('plus', 'minus');
}
