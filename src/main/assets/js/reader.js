// The reader's page script: the functions the app calls by name, and the verse taps it sends back
// as SELECT-<verse> / DESELECT-<verse> links.

// The elements of a verse: its own (or its "a" piece) and the pieces id+1, id+2 ...
function pieces(id) {
  var list = [];
  var el = document.getElementById(id) || document.getElementById(id + 'a');
  for (var i = 1; el; i++) {
    list.push(el);
    el = document.getElementById(id + '+' + i);
  }
  return list;
}

function modifyClassOfElements(id, name, add) {
  pieces(id).forEach(function (el) { el.classList.toggle(name, add); });
}

function selectElements(id) { modifyClassOfElements(id, 'selected', true); }

function deselectElements(id) { modifyClassOfElements(id, 'selected', false); }

// A highlight colour is an ARGB number; its RGB part colours the verse
function highlightElements(id, color) {
  var rgb = '#' + ('00000' + (color & 0xffffff).toString(16)).slice(-6);
  pieces(id).forEach(function (el) { el.style.backgroundColor = rgb; });
}

function removeHighlightingFromElements(id) {
  pieces(id).forEach(function (el) { el.style.backgroundColor = ''; });
}

// Moves the background from one [r, g, b] to another over the time, then sets it to the end value
function fade(el, from, to, end, time) {
  var start = Date.now();
  (function step() {
    var t = Math.min(1, (Date.now() - start) / time);
    var c = from.map(function (v, i) { return Math.round(v + (to[i] - v) * t); });
    el.style.backgroundColor = t < 1 ? 'rgb(' + c.join(',') + ')' : end;
    if (t < 1) { setTimeout(step, 40); }
  })();
}

// A bookmark is a mark before the verse, linked as B-<index>
function addBookmark(id, index) {
  var el = pieces(id)[0];
  if (el) {
    el.insertAdjacentHTML('afterbegin', '<a class="bookmark" id="bookmark-' + index + '" href="B-' + index + '">&#x1F516;</a>');
  }
}

function removeBookmark(index) {
  var el = document.getElementById('bookmark-' + index);
  if (el) { el.remove(); }
}

// A note is a mark before the verse, linked as N-<index>
function addNote(id, index) {
  var el = pieces(id)[0];
  if (el) {
    el.insertAdjacentHTML('afterbegin', '<a class="note" href="N-' + index + '">&#x270E;</a>');
  }
}

function hidePlanProgressBlock() {
  var el = document.getElementById('plan-progress');
  if (el) { el.style.display = 'none'; }
}

function playVideoFile(id, url) {
  document.getElementById(id).innerHTML = '<video src="' + url + '" controls autoplay style="width:100%"></video>';
}

function playOnlineVideo(id, url) {
  document.getElementById(id).innerHTML = '<iframe src="' + url + '" allowfullscreen style="width:100%;border:0"></iframe>';
}

// The quiz: an answer's colours, the explanation of an answer and the button to the next question
function changeAnswerColor(id, textColor, backgroundColor) {
  var el = document.getElementById(id);
  el.style.color = textColor;
  el.style.backgroundColor = backgroundColor;
}

function showExplanation(html) {
  var el = document.getElementById('quiz-explanation');
  if (!el) {
    el = document.createElement('div');
    el.id = 'quiz-explanation';
    document.body.appendChild(el);
  }
  el.innerHTML = html;
}

function showNextButton() {
  if (!document.getElementById('quiz-next')) {
    document.body.insertAdjacentHTML('beforeend', '<div id="quiz-next"><a href="Q-NEXT">&#x27A1;</a></div>');
  }
}

function showExplanationAndNextButton(html) {
  showExplanation(html);
  showNextButton();
}

// A tap on a verse (not on a link in it) selects it, or deselects it when it is selected
document.addEventListener('click', function (event) {
  var verse = event.target.closest('div.v');
  if (verse && !event.target.closest('a')) {
    location.href = (verse.classList.contains('selected') ? 'DESELECT-' : 'SELECT-') + verse.id.split('+')[0];
  }
});
