App.get('/x', function (req, res) {
