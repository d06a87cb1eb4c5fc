/*
 * Line editor page of a room (garnono.Chat loads it into editView; the body is contenteditable
 * with id "editor"). window.app (Chat.JavaApplicationEdit) is set by Java once the page has
 * loaded: Enter sends the line, typed characters and pastes are checked for emoticons, commands
 * and length. The room properties and profile editors load it too; their app has no sendtext,
 * checkspecial or setup, so Enter is a new line there.
 */
var savedSize = 16;        // font size in px
var savedBold = 200;       // font weight: 800 bold, 200 normal
var savedStyle = 'normal'; // font style: normal or italic
var savedcolor = '';       // font colour
var closepaste = false;    // set by Java when a paste or line must be refused

function editor() {
    return document.getElementById('editor');
}

// calls app.setup once Java has set window.app
function waitSetup() {
    if (window.app) {
        if (app.setup) app.setup();
    } else {
        setTimeout(waitSetup, 100);
    }
}

window.addEventListener('load', function () {
    var ed = editor();
    ed.addEventListener('keydown', function (e) {
        if (e.keyCode === 13 && !e.shiftKey && window.app && app.sendtext) {
            e.preventDefault();
            app.sendtext();
        } else if (e.keyCode === 8) {
            // nothing left to delete: keep the line font
            if (window.app && app.checkspecial && app.checkspecial(ed.innerHTML, 8)) SetInitialFont();
        }
    });
    ed.addEventListener('keypress', function (e) {
        if (!window.app || e.keyCode === 13 || !e.charCode) return;
        if (app.checktext(ed.innerHTML, String.fromCharCode(e.charCode))) e.preventDefault();
    });
    ed.addEventListener('paste', function (e) {
        var text = e.clipboardData ? e.clipboardData.getData('text/plain') : '';
        if (window.app && (app.checkclipboard(text) || closepaste)) e.preventDefault();
    });
    waitSetup();
});

function fontStyle() {
    var st = 'font-size:' + savedSize + 'px;font-weight:' + savedBold + ';font-style:' + savedStyle;
    if (savedcolor && savedcolor !== 'null') st += ';color:' + savedcolor;
    return st;
}

// takes the line to send: the editor content in the current font, and empties the editor
function gethtml() {
    var ed = editor();
    var html = ed.innerHTML;
    var empty = ed.textContent.replace(/[\s\u00a0\u200b]/g, '') === '' && !ed.querySelector('img');
    ed.innerHTML = '';
    if (empty) return '';
    return '<span style="' + fontStyle() + '">' + html + '</span>';
}

function sethtml(html) {
    editor().innerHTML = html;
}

function getcurline() {
    return editor().innerHTML;
}

function setcurline(html) {
    editor().innerHTML = html;
    cursorAtEnd();
}

// replaces the whole editor content (room welcome, profile about-me)
function sethtml(html) {
    editor().innerHTML = html;
}

function isSelected() {
    var sel = window.getSelection();
    return sel.rangeCount > 0 && !sel.isCollapsed;
}

function getSelectedhtml() {
    if (!isSelected()) return '';
    var div = document.createElement('div');
    div.appendChild(window.getSelection().getRangeAt(0).cloneContents());
    return div.innerHTML;
}

// inserts html at the caret (at the end when the caret is outside the editor)
function insertHTML(html) {
    var ed = editor();
    var sel = window.getSelection();
    if (sel.rangeCount === 0 || !ed.contains(sel.getRangeAt(0).startContainer)) cursorAtEnd();
    var range = sel.getRangeAt(0);
    range.deleteContents();
    var frag = range.createContextualFragment(html);
    var last = frag.lastChild;
    range.insertNode(frag);
    if (last) {
        range.setStartAfter(last);
        range.collapse(true);
        sel.removeAllRanges();
        sel.addRange(range);
    }
}

function addImage(html) {
    insertHTML(html);
}

function addImageLink(img, link, name) {
    insertHTML('<a href="' + link + '" title="' + name + '">' + img + '</a>');
}

function cursorAtEnd() {
    var ed = editor();
    ed.focus();
    var range = document.createRange();
    range.selectNodeContents(ed);
    range.collapse(false);
    var sel = window.getSelection();
    sel.removeAllRanges();
    sel.addRange(range);
}

function focusFix() {
    cursorAtEnd();
}

// the last text node of the editor
function lastText(node) {
    for (var n = node.lastChild; n; n = n.previousSibling) {
        if (n.nodeType === 3 && n.nodeValue.length > 0) return n;
        if (n.nodeType === 1) {
            var t = lastText(n);
            if (t) return t;
        }
    }
    return null;
}

// removes word (or word without the character still being typed) from the end of the line
function cutLastWord(word) {
    var t = lastText(editor());
    if (!t) return;
    var v = t.nodeValue.replace(/[\s\u00a0]+$/, '');
    if (v.toLowerCase().endsWith(word.toLowerCase())) {
        t.nodeValue = v.substring(0, v.length - word.length);
    } else if (word.length > 1 && v.toLowerCase().endsWith(word.substring(0, word.length - 1).toLowerCase())) {
        t.nodeValue = v.substring(0, v.length - word.length + 1);
    }
}

// Tab completion: the last word becomes the nick
function chatReplace(word, nick) {
    cutLastWord(word.trim());
    cursorAtEnd();
    insertHTML(nick + '&nbsp;');
}

// emoticon and command words become an image
function chatImageReplace(word, img) {
    cutLastWord(word);
    cursorAtEnd();
    insertHTML(img);
}

function SetInitialFont() {
    var st = editor().style;
    st.fontSize = savedSize + 'px';
    st.fontWeight = savedBold;
    st.fontStyle = savedStyle;
    if (savedcolor && savedcolor !== 'null') st.color = savedcolor;
}

// wraps the selection in a span with the given style
function styleSelection(prop, value) {
    var range = window.getSelection().getRangeAt(0);
    var span = document.createElement('span');
    span.style[prop] = value;
    span.appendChild(range.extractContents());
    range.insertNode(span);
}

function SetFontSize(size) {
    if (isSelected()) { styleSelection('fontSize', size + 'px'); return; }
    savedSize = size;
    SetInitialFont();
}

function SetFontBold(weight) {
    if (isSelected()) { styleSelection('fontWeight', weight); return; }
    savedBold = weight;
    SetInitialFont();
}

function SetFontStyle(style) {
    if (isSelected()) { styleSelection('fontStyle', style); return; }
    savedStyle = style;
    SetInitialFont();
}

function SetFontColor(color) {
    if (isSelected()) { styleSelection('color', color); return; }
    savedcolor = color;
    SetInitialFont();
}

// colours each letter of the selection along the hues of a rainbow
function SetRainbow() {
    var range = window.getSelection().getRangeAt(0);
    var text = range.toString();
    var span = document.createElement('span');
    for (var i = 0; i < text.length; i++) {
        var c = document.createElement('span');
        c.style.color = 'hsl(' + Math.round(i * 360 / text.length) + ',90%,45%)';
        c.textContent = text.charAt(i);
        span.appendChild(c);
    }
    range.deleteContents();
    range.insertNode(span);
}

// colours each character of the selection along the rainbow
function SetRainbow() {
    if (!isSelected()) return;
    var range = window.getSelection().getRangeAt(0);
    var text = range.toString();
    var span = document.createElement('span');
    for (var i = 0; i < text.length; i++) {
        var c = document.createElement('span');
        c.style.color = 'hsl(' + Math.round(i * 360 / Math.max(text.length, 1)) + ',90%,45%)';
        c.textContent = text.charAt(i);
        span.appendChild(c);
    }
    range.deleteContents();
    range.insertNode(span);
}

function loadCSS(url) {
    var link = document.querySelector('link[rel=stylesheet]');
    if (link) link.setAttribute('href', url);
}

function setBackgroundColor(color) {
    document.body.style.backgroundColor = color;
}
