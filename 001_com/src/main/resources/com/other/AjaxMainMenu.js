// Live refresh of the issue list: asks com.other.AjaxMainMenuUpdate (mmUpdateUrl, set by the
// list page) for the changes since the last call and runs the instructions it answers.
function mmRows(id) {
	var rows = [], all = document.getElementById("mainMenuTable").rows;
	for (var i = 0; i < all.length; i++)
		if (all[i].id == id || all[i].id.indexOf(id + "-") == 0) rows.push(all[i]);
	return rows;
}
function goRemoveNoHighlight(id) { var r = mmRows(id); for (var i = 0; i < r.length; i++) r[i].parentNode.removeChild(r[i]); }
function goRemove(id) { goRemoveNoHighlight(id); }
function goAdd(beforeId, id, html) {
	var before = document.getElementById(beforeId), t = document.createElement("table");
	t.innerHTML = html;
	var rows = t.rows;
	while (rows.length > 0) { rows[0].className += " updated"; before.parentNode.insertBefore(rows[0], before); }
}
function updateWorkingList(list) { document.getElementById("mainMenuTable").setAttribute("data-editing", list); }
function updateInfoLists(list) { document.getElementById("mainMenuTable").setAttribute("data-info", list); }
function unknownMMUS() { mmUpdateUrl = null; }
function mmPoll() {
	if (!mmUpdateUrl || !document.getElementById("mainMenuTable")) return;
	var x = new XMLHttpRequest();
	x.onreadystatechange = function() {
		if (x.readyState != 4) return;
		if (x.status == 200) eval(x.responseText);
		setTimeout(mmPoll, mmDelay);
	};
	x.open("GET", mmUpdateUrl + "&t=" + new Date().getTime(), true);
	x.send(null);
}
setTimeout(mmPoll, mmDelay);
