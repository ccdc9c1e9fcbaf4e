/*
 * Stand-ins for the two REST hosts AuthClient calls, served by server.js on the back end's port
 * (ServerConfig.baseCheckInUrl and baseAuthUrl both point here). State lives in memory.
 * - The check-in server: POST /users/signUp stores a user; POST /auth/createToken issues a custom
 *   token for a store.
 * - The sign-in service: POST /v1/accounts:signInWithCustomToken?key= answers an id token for a
 *   token issued here and the configured key (STANDIN_AUTH_API_KEY), an HTTP error otherwise:
 *   a JSON error body for an unknown token, a plain-text one for a wrong key.
 */
const { randomUUID } = require('crypto');

const apiKey = process.env.STANDIN_AUTH_API_KEY || 'standin-auth-key';
const users = new Map(); // email -> user
const tokens = new Map(); // custom token -> storeId

const routes = {
  '/users/signUp': ({ email, password }) => {
    if (users.has(email)) return [409, { message: 'EMAIL_EXISTS' }];
    const userId = randomUUID();
    users.set(email, { userId, email, password });
    return [200, { userId }];
  },
  '/auth/createToken': ({ storeId }) => {
    const token = randomUUID();
    tokens.set(token, storeId);
    return [200, { token }];
  },
  '/v1/accounts:signInWithCustomToken': ({ token }, query) => {
    if (query.get('key') !== apiKey) return [403, 'API key not valid'];
    if (!tokens.has(token)) return [400, { message: 'INVALID_CUSTOM_TOKEN' }];
    return [200, { idToken: randomUUID() }];
  },
};

// Answers a request for one of the routes above and returns true; returns false for any other.
module.exports = (req, res) => {
  const url = new URL(req.url, 'http://localhost');
  const route = req.method === 'POST' && routes[url.pathname];
  if (!route) return false;
  let data = '';
  req.on('data', (chunk) => { data += chunk; });
  req.on('end', () => {
    const [status, answer] = route(JSON.parse(data || '{}'), url.searchParams);
    const text = typeof answer === 'string';
    res.writeHead(status, { 'Content-Type': text ? 'text/plain' : 'application/json' });
    res.end(text ? answer : JSON.stringify(answer));
  });
  return true;
};
