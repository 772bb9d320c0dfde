exports.hello = function (name) {
	return 'Hello, ' + name;
};
