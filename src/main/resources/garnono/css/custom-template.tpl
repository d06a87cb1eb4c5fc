/* Chat theme made from the custom colours dialog: it fills the {...} fields and writes data/custom.css. */
body { font-family: {FONTFAMILY}; {FONTSTYLE} {FONTSIZE} color: {DEFAULTCOLOR}; background-color: {BACKGROUNDCOLOR}; margin: 4px; }
#editor { outline: none; min-height: 1.5em; }
.post { position: relative; }
.post table, table.automsg, table.whisper, table.whisper-mine { width: 100%; border-collapse: collapse; }
table.odd { background-color: {BACKGROUNDTINTLIGHT}; }
td#h { width: 3.5em; opacity: 0.6; font-size: 0.8em; vertical-align: top; }
td#a { width: 34px; vertical-align: top; }
td#u { font-weight: bold; color: {OTHERSCOLOR}; white-space: nowrap; vertical-align: top; width: 1%; }
.mine td#u { color: {OWNCOLOR}; }
td#t, td#ta { word-wrap: break-word; }
td#ta { font-style: italic; color: {SYSTEMCOLOR}; }
.system, .system td { color: {SYSTEMCOLOR}; }
.notify { color: {NOTIFYCOLOR}; }
td.meh, td.me { background-color: {BACKGROUNDTINT}; color: {NOTIFYCOLOR}; }
table.whisper td#uw, table.whisper-mine td#uw { color: {OWNCOLOR}; font-weight: bold; white-space: nowrap; width: 1%; }
table.whisper, table.whisper-mine { background-color: {BACKGROUNDTINT}; }
a#close { position: absolute; right: 2px; top: 2px; text-decoration: none; color: {DEFAULTCOLOR}; opacity: 0.5; font-size: 0.8em; visibility: hidden; }
a#close:before { content: "x"; }
.post:hover a#close { visibility: visible; }
.chatlink a, .chatlink2 a, a { color: {OTHERSCOLOR}; }
table.play { background-color: {BACKGROUNDTINTLIGHT}; }
div.bar { height: 3px; width: 0; background-color: {NOTIFYCOLOR}; }
.playing table.play { background-color: {BACKGROUNDTINT}; }
.queued table.play { background-color: {BACKGROUNDTINTLIGHT}; }
div#link a { color: {DEFAULTCOLOR}; opacity: 0.6; font-style: italic; }
img.ftimg { vertical-align: middle; }
