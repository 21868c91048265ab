// Opens the address typed in the page as cpscheme://HOST/PATH, a link that Android hands to the
// app's LauncherActivity. An empty address is refused.
function openSite() {
    var address = document.getElementById("address").value.trim();
    if (address === "") {
        alert("Please enter the address of your Costpoint site.");
        return false;
    }
    window.location.href = "cpscheme://" + address.replace(/^[a-z]+:\/\//i, "");
    return false;
}
