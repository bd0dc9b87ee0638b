// Tells the server every few seconds that this page views or edits the issue (AjaxWhoWhatUpdate)
// and runs the script it answers, which names the other users editing the same issue.
var wwRandId = '' + new Date().getTime() + Math.floor(Math.random() * 1000);
function whoWhatUpdate() {
  ajaxCall({page: 'com.other.AjaxWhoWhatUpdate', wwBugId: wwBugId, wwRandId: wwRandId, wwType: wwType});
}
setTimeout(function() { whoWhatUpdate(); setInterval(whoWhatUpdate, 4000); }, parseInt(wwOffset, 10) || 0);
