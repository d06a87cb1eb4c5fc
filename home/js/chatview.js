/*
 * Chat view page of a room (garnono.Chat loads it into chatView). Lines arrive from Java through
 * addLine; window.app (Chat.JavaApplication) is set by Java once the page has loaded and takes
 * link clicks, post hiding and scrolling back.
 */
var closedCopy = false;   // true: copying from the view is not allowed
var stopGifs = false;     // true: posted GIF images are shown as a still frame
var tempFreeze = false;   // true while the user has scrolled up (no autoscroll)
var autoScroll = true;    // ScrollOn / ScrollOff

var linksRedirected = false;

function pageScroll() {
    redirectLinks();
    document.addEventListener('copy', function (e) {
        if (closedCopy) e.preventDefault();
    });
    window.addEventListener('scroll', function () {
        if (atBottom()) {
            tempFreeze = false;
        } else if (window.app) {
            app.scrolling();
        }
    });
    scrolltobottom();
}

// link clicks (other than javascript: links) go to app.click
function redirectLinks() {
    if (linksRedirected) return;
    linksRedirected = true;
    document.addEventListener('click', function (e) {
        var a = e.target.closest ? e.target.closest('a') : null;
        if (!a) return;
        var href = a.getAttribute('href');
        if (!href || href.indexOf('javascript:') === 0) return;
        e.preventDefault();
        if (window.app) app.click(href);
    });
}

function atBottom() {
    return window.innerHeight + window.pageYOffset >= document.body.scrollHeight - 20;
}

function scrolltobottom() {
    window.scrollTo(0, document.body.scrollHeight);
}

function addLine(html) {
    var holder = document.createElement('div');
    holder.innerHTML = html;
    if (stopGifs) freezeGifs(holder);
    while (holder.firstChild) document.body.appendChild(holder.firstChild);
    if (autoScroll && !tempFreeze) scrolltobottom();
}

function freezeGifs(node) {
    var imgs = node.querySelectorAll('img.freezeframe');
    for (var i = 0; i < imgs.length; i++) {
        var img = imgs[i];
        if (!/\.gif/i.test(img.getAttribute('src'))) continue;
        img.onload = function () {
            var c = document.createElement('canvas');
            c.width = this.naturalWidth;
            c.height = this.naturalHeight;
            c.getContext('2d').drawImage(this, 0, 0);
            c.setAttribute('src', this.getAttribute('src'));
            c.className = this.className;
            if (this.parentNode) this.parentNode.replaceChild(c, this);
        };
    }
}

function gethtml() {
    return document.body.innerHTML;
}

function setcurline(html) {
    document.body.innerHTML = html;
}

function getSelectedhtml() {
    var sel = window.getSelection();
    if (sel.rangeCount === 0 || sel.isCollapsed) return '';
    var div = document.createElement('div');
    div.appendChild(sel.getRangeAt(0).cloneContents());
    return div.innerHTML;
}

function ScrollOn() {
    autoScroll = true;
    tempFreeze = false;
    scrolltobottom();
}

function ScrollOff() {
    autoScroll = false;
}

function goToAnchor(name) {
    var el = document.getElementById(name);
    if (el) el.scrollIntoView();
}

// posts carry the classes "post <user id> l<line>"
function findPosts(user, line) {
    var all = document.getElementsByClassName('post');
    var res = [];
    for (var i = 0; i < all.length; i++) {
        var cl = all[i].classList;
        if (cl.contains(user) && (line === undefined || cl.contains('l' + line))) res.push(all[i]);
    }
    return res;
}

// hides a post, showing html (a link to ftShow) in its place
function hidePost(user, line, html) {
    var posts = findPosts(user, line);
    for (var i = 0; i < posts.length; i++) {
        var note = document.createElement('div');
        note.className = 'hidden-note';
        note.setAttribute('data-for', user + ' ' + line);
        note.innerHTML = html;
        posts[i].parentNode.insertBefore(note, posts[i]);
        posts[i].style.display = 'none';
    }
}

function hideFromView(user, line, html) {
    hidePost(user, line, html);
}

function ftShow(user, line) {
    var notes = document.querySelectorAll('div.hidden-note');
    for (var i = 0; i < notes.length; i++) {
        if (notes[i].getAttribute('data-for') === user + ' ' + line) notes[i].parentNode.removeChild(notes[i]);
    }
    var posts = findPosts(user, line);
    for (var j = 0; j < posts.length; j++) posts[j].style.display = '';
}

function ftHidePost(user, line) {
    if (window.app) app.hidePost(user, line);
}

function replacePost(user, line, html) {
    var posts = findPosts(user, line);
    for (var i = 0; i < posts.length; i++) posts[i].innerHTML = html;
}

function replaceAllPosts(user, html) {
    var posts = findPosts(user);
    for (var i = 0; i < posts.length; i++) posts[i].innerHTML = html;
}

function hideImages() {
    document.body.classList.add('hideimages');
}

function showImages() {
    document.body.classList.remove('hideimages');
}

function repaint() {
    document.body.style.display = 'none';
    document.body.offsetHeight;
    document.body.style.display = '';
}

function loadCSS(url) {
    var link = document.querySelector('link[rel=stylesheet]');
    if (link) link.setAttribute('href', url);
}

function setBackgroundColor(color) {
    document.body.style.backgroundColor = color;
}

// voice posts: the post with class l<id> holding a table.play
function voicePost(id) {
    var all = document.getElementsByClassName('l' + id);
    for (var i = 0; i < all.length; i++) {
        if (all[i].querySelector('table.play')) return all[i];
    }
    return null;
}

function voiceplay(id) {
    var p = voicePost(id);
    if (p) { p.classList.remove('queued'); p.classList.add('playing'); }
}

function voicestop(id) {
    var p = voicePost(id);
    if (!p) return;
    p.classList.remove('playing');
    var bar = p.querySelector('div.bar');
    if (bar) bar.style.width = '0';
}

function voicequeue(id) {
    var p = voicePost(id);
    if (p) p.classList.add('queued');
}

function voicequeueremove(id) {
    var p = voicePost(id);
    if (p) p.classList.remove('queued');
}

function voiceprogress(id, percent) {
    var p = voicePost(id);
    if (!p) return;
    var bar = p.querySelector('div.bar');
    if (bar) bar.style.width = Math.min(100, percent * 100) + '%';
}

function voiceduration(id, duration) {
    var p = voicePost(id);
    if (!p) return;
    var d = p.querySelector('td#d');
    if (d) d.textContent = duration;
}
