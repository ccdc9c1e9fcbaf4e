-- Stand-in back end, 010_review: the review module's tables (reviews, reviewers, replies, store
-- reviews, training texts, AI and setup configs, review-request recipients and their sends,
-- notification configs, monthly counters) and the functions ReviewClient calls.
create type review_business_types as enum ('REPAIR_SHOP', 'RETAIL');
