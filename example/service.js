// The example service, reached at /o/example/...
var greeting = require('./greeting');
var config = require('./config.json');

var db = Db.connect(config.db.driver, config.db.url, config.db.user, config.db.password);
db.update('CREATE TABLE IF NOT EXISTS notes (id INT AUTO_INCREMENT PRIMARY KEY, text VARCHAR(1000))');
console.log('Loaded ' + config.name);

function signedIn(req, res, ctx) {
	return ctx.get('user') != null;
}

function omniadmin(req, res, ctx) {
	var permChecker = ctx.get('permChecker');
	return permChecker != null && permChecker.isOmniadmin();
}

App.get('/hello', function (req, res) {
	res.write(greeting.hello(config.name));
});

App.post('/echo/{id}', function (req, res) {
	res.setStatus(201);
	res.setHeader('X-Echo', req.getParameter('q'));
	res.write(req.pathParameters.id + ':' + req.body);
});

App.get('/me', function (req, res, ctx) {
	res.write(ctx.get('user').screenName);
}, signedIn);

App.get('/admin', function (req, res, ctx) {
	var liferay = ctx.Liferay;
	res.write(liferay.users.usersCount + ' users, ' + liferay.roles.rolesCount + ' roles, ' + liferay.orgs.organizationsCount + ' organizations');
}, omniadmin);

// Only a boolean true lets a handler run: a truthy string denies.
App.get('/truthy', function (req, res) {
	res.write('never');
}, function () {
	return 'yes';
});

// Calls a route of this service over HTTP, as the caller, and answers with what came back.
App.get('/remote', function (req, res) {
	var http = Http.create('http://' + req.getHeader('Host') + '/o/example');
	if (req.getHeader('Authorization') != null)
		http.setHeader('Authorization', req.getHeader('Authorization'));
	var body = http.get(req.getParameter('path'));
	res.setStatus(http.status);
	res.write(body);
});

App.get('/notes', function (req, res) {
	res.write(JSON.stringify(db.query('SELECT * FROM notes ORDER BY id')));
});

App.post('/notes', function (req, res) {
	res.setStatus(201);
	res.write(JSON.stringify(db.query('SELECT * FROM FINAL TABLE (INSERT INTO notes (text) VALUES (?))', req.body)[0]));
});

App.get('/notes/{id}', function (req, res) {
	var rows = db.query('SELECT * FROM notes WHERE id = ?', req.pathParameters.id);
	res.setStatus(rows.length ? 200 : 404);
	res.write(rows.length ? JSON.stringify(rows[0]) : '');
});

App.del('/notes/{id}', function (req, res) {
	res.setStatus(db.update('DELETE FROM notes WHERE id = ?', req.pathParameters.id) ? 204 : 404);
});
