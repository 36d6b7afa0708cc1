// Lists each map key of price-data.js (priceData, and priceDataRu where present) with its value.
var list = document.getElementById('list');
[typeof priceData != 'undefined' ? priceData : {}, typeof priceDataRu != 'undefined' ? priceDataRu : {}].forEach(function (data) {
  for (var key in data) {
    var li = document.createElement('li');
    li.textContent = key + ': ' + data[key];
    list.appendChild(li);
  }
});
